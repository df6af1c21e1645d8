/*
 * Exercises the Home screen of MainActivity: its rows and switch, the click tone, the store link,
 * the back dialog, the style chooser, the passcode setup screen for each style, turning the lock
 * and its service on and off, the write-settings request, and the storage permission flow through
 * Dexter. setUp turns sound off, grants the phone-call and write-settings permissions and allows
 * overlays, so every test starts from those grants unless it changes them. After each interaction
 * the main looper is idled, so fragment transactions, dialogs and result callbacks finish before
 * the asserts. The fragment in R.id.root tells which screen is showing.
 */
package idev.lockscreen.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.idev.app.security.lockscreen.R;
import com.karumi.dexter.DexterActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import idev.lockscreen.activity.MainActivity;
import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.LockScreenService;
import idev.lockscreen.util.ConfigHelper;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The static sound flag is cleared so that clicks play no tone unless a test turns sound
        // on.
        ConfigHelper.soundEnabled = false;
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_SETTINGS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(MainActivity activity, int id) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // row is wired.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private static String subtitle(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.sub_text)).getText().toString();
    }

    private static Fragment shown(MainActivity activity) {
        // Returns the fragment now placed in the root container, which is how the tests tell which
        // screen is open.
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    @Test
    public void homeOpensWithTitleSwitchRowsAndSavedStyle() {
        // Style 3 must give the circle subtitle once Home opens.
        LockPrefs.setStyle(3, app);
        MainActivity activity = start();

        assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        SwitchCompat enable = activity.findViewById(R.id.myswitch);
        // No passcode is stored and the lock is not enabled here, so the switch starts off.
        assertFalse(enable.isChecked());
        for (int row : new int[]{R.id.enable_btn, R.id.slide_btn, R.id.chpicture_btn, R.id.chwall_btn,
                R.id.change_btn, R.id.style_btn, R.id.sound, R.id.rate}) {
            assertTrue(activity.findViewById(row).isShown());
        }
        assertEquals(app.getString(R.string.circle), subtitle(activity));
    }

    @Test
    public void soundIconTurnsTheClickToneOnAndOff() {
        MainActivity activity = start();

        click(activity, R.id.sound);   // off while clicked, then on
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(LockPrefs.isSoundOn(app));

        click(activity, R.id.sound);   // on while clicked, then off
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(LockPrefs.isSoundOn(app));

        // Sound is off after the second toggle, so this click adds no tone.
        click(activity, R.id.rate);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void rateOpensThisAppsStorePage() {
        MainActivity activity = start();
        click(activity, R.id.rate);

        // The rate row opens this app's own store page through an ACTION_VIEW intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.idev.app.security.lockscreen", intent.getDataString());
    }

    @Test
    public void backOnHomeShowsAdPlaceAndClosingItEndsTheApp() {
        MainActivity activity = start();
        // Back on Home shows a dialog instead of finishing.
        activity.onBackPressed();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Only the dialog's positive button finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void styleChooserSavesTheTappedStyleAndHomeShowsIt() {
        // Indexed by style number, so messages[2] is text_18, the toast expected when style 2 is
        // tapped.
        int[] messages = {R.string.text_17, R.string.text_16, R.string.text_18,
                R.string.text_19, R.string.text_20, R.string.text_15};
        MainActivity activity = start();
        click(activity, R.id.style_btn);
        assertTrue(shown(activity) instanceof StyleModeFragment);
        GridView grid = activity.findViewById(R.id.grid_view);

        for (int style : new int[]{2, 3, 4, 5, 0, 1}) {
            // The clicked view is the grid child at position minus the first visible position; the
            // style number serves as both position and id.
            grid.performItemClick(grid.getChildAt(style - grid.getFirstVisiblePosition()), style, style);
            idle();
            assertEquals(style, LockPrefs.getStyle(app));
            assertEquals(app.getString(messages[style]), ShadowToast.getTextOfLatestToast());
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        }
        // The style in use again: no message.
        int toasts = ShadowToast.shownToastCount();
        // Style 1, the last one tapped, is already in use, so tapping it again must not add a
        // toast.
        grid.performItemClick(grid.getChildAt(1 - grid.getFirstVisiblePosition()), 1, 1);
        assertEquals(toasts, ShadowToast.shownToastCount());

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);
        // Style 1, the last one saved, shows as modern and is the only style that makes the
        // picture row clickable.
        assertEquals(app.getString(R.string.modern), subtitle(activity));
        assertTrue(activity.findViewById(R.id.chpicture_btn).isClickable());
    }

    /** Each style: its name on Home, key pictures only for modern, and its own passcode setup. */
    @Test
    public void eachStyleHasItsNameItsPictureRowAndItsSetupScreen() {
        int[] names = {R.string.iphone, R.string.modern, R.string.water,
                R.string.circle, R.string.love, R.string.classical};
        Class<?>[] setups = {ChangePasscodeKeypadFragment.class, ChangePasscodeBaseFragment.class,
                ChangePasscodeNumpadFragment.class, ChangePasscodeCircleFragment.class,
                ChangePasscodeLoveFragment.class, ChangePasscodeVer2Fragment.class};
        for (int style = 0; style < names.length; style++) {
            LockPrefs.setStyle(style, app);
            MainActivity activity = start();
            assertEquals(app.getString(names[style]), subtitle(activity));
            assertEquals(style == 1, activity.findViewById(R.id.chpicture_btn).isClickable());

            click(activity, R.id.enable_btn);   // no passcode yet: setup opens
            assertEquals(setups[style], shown(activity).getClass());
            // Opening setup does not turn the lock on by itself.
            assertFalse(LockPrefs.isLockEnabled(app));
        }
    }

    @Test
    public void toggleOffDisablesLockButKeepsServiceForFingerUnlock() {
        LockPrefs.setPasscode("1234", app);
        LockPrefs.enableLock(app);
        LockPrefs.setSlideUnlock(true, app);
        MainActivity activity = start();
        SwitchCompat enable = activity.findViewById(R.id.myswitch);
        assertTrue(enable.isChecked());

        // Turning the lock off while finger unlock is on leaves the service running, so no stop is
        // queued.
        click(activity, R.id.enable_btn);
        assertFalse(enable.isChecked());
        assertFalse(LockPrefs.isLockEnabled(app));
        assertNull(shadowOf(app).getNextStoppedService());

        // With a passcode stored, on starts the service at once; off without finger unlock stops it.
        LockPrefs.setSlideUnlock(false, app);
        click(activity, R.id.enable_btn);
        assertTrue(LockPrefs.isLockEnabled(app));
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With finger unlock off, turning the lock off stops the service.
        click(activity, R.id.enable_btn);
        assertFalse(LockPrefs.isLockEnabled(app));
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutWriteSettingsEnableAsksForItAndTogglesOnReturn() {
        LockPrefs.setPasscode("1234", app);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings app op denied, enabling asks for that permission instead of
        // switching the lock on.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        MainActivity activity = start();
        click(activity, R.id.enable_btn);

        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        assertFalse(LockPrefs.isLockEnabled(app));

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Allowing the op and then returning RESULT_OK lets the activity complete the toggle it
        // had held back.
        shadowOf(activity).receiveResult(ask, android.app.Activity.RESULT_OK, null);
        idle();
        assertTrue(LockPrefs.isLockEnabled(app));
    }

    /** Answers the permission request that the app has just started through Dexter. */
    private void answerPermissions(int result) {
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        // Dexter asks through its own activity, so the test builds it from the intent that was
        // started.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        // Every requested permission gets the same result, and the request code Dexter used is
        // passed back so the answer matches its request.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                asked, results);
        idle();
    }

    @Test
    public void grantedStoragePermissionOpensTheScreenThatAskedForIt() {
        // The picture row is clickable only for style 1, so the style is set before it is clicked.
        LockPrefs.setStyle(1, app);
        MainActivity activity = start();
        click(activity, R.id.chpicture_btn);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertTrue(shown(activity) instanceof ChangePictureFragment);

        // A fresh activity is started because the first one now shows ChangePictureFragment rather
        // than Home.
        activity = start();
        click(activity, R.id.chwall_btn);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertTrue(shown(activity) instanceof WallpaperFragment);
    }

    @Test
    public void deniedStoragePermissionShowsTheDeniedDialogAndOpensNothing() {
        MainActivity activity = start();
        click(activity, R.id.chwall_btn);
        answerPermissions(PackageManager.PERMISSION_DENIED);

        // A denied permission leaves Home in place and opens neither screen.
        assertTrue(shown(activity) instanceof HomeFragment);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(denied.isShowing());
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Closing the denied dialog keeps the app open.
        assertFalse(activity.isFinishing());
    }
}
