/*
 * Shows the stored lock style full screen and finishes when the right passcode is entered or when
 * the service sends command 0 by local broadcast. onCreate sets isRunning, adds the window flags
 * and registers the receiver before anything can return early, then may start PreviewLock, then
 * stops if the passcode lock is off. Otherwise it picks a layout and a controller for the same
 * style number, gives the controller the stored passcode, locks it and listens. onDestroy undoes
 * the flag and the registration and clears the controller's wallpaper.
 */
package idev.lockscreen.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.BaseLockView;
import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.basic.KeyPadController;
import idev.lockscreen.control.keypad.CircleKeypadController;
import idev.lockscreen.control.keypad.LoveController;
import idev.lockscreen.control.passcode.ButtonKeyPadStyle;
import idev.lockscreen.control.passcode.NumberKeyPadStyle;
import idev.lockscreen.control.passcode.PassCodeController;
import idev.lockscreen.util.AppStoreLauncher;

/**
 * The lock screen that LockScreenService starts: the chosen style's lock, full screen over the
 * keyguard, with the finger-hold lock over it when that is on.
 */
public class LockScreenActivity extends Activity {

    /**
     * True from onCreate until onDestroy; the service reads it when a call starts ringing.
     */
    public static boolean isRunning = false;

    /**
     * Stays null when onCreate finishes early because the passcode lock is off, which is why
     * onDestroy checks it.
     */
    private BaseLockView controller;

    /**
     * Command 0 from the service means a call is ringing; the service shows the lock again after.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of -1 means an intent without a command extra never finishes the lock.
            if (intent.getIntExtra("command", -1) == 0) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the early return, because finishing from onCreate still leads to onDestroy,
        // which resets it and unregisters the receiver without checking.
        isRunning = true;
        getWindow().addFlags(AppStoreLauncher.getWindowFlags(this));
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
                new IntentFilter("com.bsoft.lock_screen.filter"));

        // Started before the lock-enabled check, so the finger-hold lock still appears when it is
        // the only lock turned on.
        if (LockPrefs.isSlideUnlock(this)) {
            startActivity(new Intent(this, PreviewLock.class));
        }
        if (!LockPrefs.isLockEnabled(this)) {
            finish();
            return;
        }

        // The same number drives both switches. For example, style 5 inflates
        // core_passcode_layout_classic and builds a PassCodeController, while style 1 falls to the
        // default in both and gets core_passcode_layout with a KeyPadController.
        int style = LockPrefs.getStyle(this);
        View view = getLayoutInflater().inflate(getLayoutId(style), null);
        setContentView(view);
        controller = createController(style, view);
        controller.setPasscode(LockPrefs.getPasscode(this));
        controller.setLocked(true);
        controller.setListener(new BaseLockView.PasscodeListener() {
            @Override
            public void onKeyPressed(int key) {
            }

            @Override
            public void onPasscodeEntered(String passcode) {
                // A correct entry is the only listener path that leaves the lock.
                finish();
            }

            @Override
            public void onPasscodeWrong(String passcode) {
                // A wrong entry only vibrates, and the activity stays open.
                AppStoreLauncher.signalError(LockScreenActivity.this);
            }

            @Override
            public void onPasscodeChanged(String passcode) {
            }
        });
    }

    /**
     * Styles 3, 4 and 5 have their own layouts. Every other value, including 0 and 2, shares
     * core_passcode_layout.
     */
    private static int getLayoutId(int style) {
        switch (style) {
            case 3:
                return R.layout.core_circle_keypad;
            case 4:
                return R.layout.core_love_layout;
            case 5:
                return R.layout.core_passcode_layout_classic;
            default:
                return R.layout.core_passcode_layout;
        }
    }

    /**
     * The same controller for each style as the previews that WallpaperFragment opens.
     */
    private static BaseLockView createController(int style, View view) {
        // Each case must match the layout that getLayoutId picks for the same style, since the
        // controller is given that inflated view.
        switch (style) {
            case 0:
                return new ButtonKeyPadStyle(view);
            case 2:
                return new NumberKeyPadStyle(view);
            case 3:
                return new CircleKeypadController(view);
            case 4:
                return new LoveController(view);
            case 5:
                return new PassCodeController(view);
            default:
                return new KeyPadController(view);
        }
    }

    @Override
    public void onBackPressed() {
        // The lock is left only by unlocking.
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        // When onCreate returned early no controller was built, so there is no wallpaper to clear.
        if (controller != null) {
            controller.clearWallpaper();
        }
        super.onDestroy();
    }
}
