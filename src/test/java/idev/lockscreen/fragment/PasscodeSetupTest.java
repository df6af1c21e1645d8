/*
 * Each test loops over several lock styles. For each one it resets the preferences, builds a fresh
 * MainActivity through openHome and taps a Home button. It then drives the passcode fragment only
 * through its on-screen keys, which a recursive search finds. After each typed code the main
 * looper is advanced 300 ms so the fragment's delayed step change runs. The test then checks the
 * title, toast, vibration, stored passcode and any started service. One test method reuses the
 * same application across its loop, so openHome rewrites the style, passcode and lock flag and
 * empties the started-service queue before each style.
 */
package idev.lockscreen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.idev.app.security.lockscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

import idev.lockscreen.activity.MainActivity;
import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.LockScreenService;
import idev.lockscreen.custom.KeyPadView;

/** Passcode setup (Home's enable row) and change (Home's change row) through the real keys. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeSetupTest {
    /**
     * Indexed by style number, so style 3 expects ChangePasscodeCircleFragment. The first test
     * walks indices 0 to 5.
     */
    private static final Class<?>[] FRAGMENTS = {ChangePasscodeKeypadFragment.class,
            ChangePasscodeBaseFragment.class, ChangePasscodeNumpadFragment.class,
            ChangePasscodeCircleFragment.class, ChangePasscodeLoveFragment.class,
            ChangePasscodeVer2Fragment.class};
    // One style for each of the three copies of the step logic: keypad, circle keypad, PIN pad.
    private static final int[] CHANGE_STYLES = {1, 3, 5};

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowSettings.setCanDrawOverlays(true);
        // Robolectric 4.18.1 has no setter for this; its app ops allow it by default.
        assertTrue(Settings.System.canWrite(app));
    }

    private void openHome(int style, String passcode) {
        LockPrefs.setStyle(style, app);
        LockPrefs.setPasscode(passcode, app);
        LockPrefs.disableLock(app);
        // Each call removes one started-service intent, and the empty loop runs until none are
        // left. Later getNextStartedService checks then see only services started in this round.
        while (shadowOf(app).getNextStartedService() != null) { }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that activity setup queued on the main thread before any button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    private String title() {
        return ((TextView) current().getView().findViewById(R.id.title)).getText().toString();
    }

    /** Presses each digit's key (a tagged KeyPadView or a PIN pad button), then waits out the delay. */
    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // Subtracting '0' turns a digit character into its number, so '7' becomes 7. A
            // non-digit finds no key and trips the assertNotNull.
            View key = findKey(current().getView(), c - '0');
            assertNotNull("no key " + c, key);
            key.performClick();
        }
        // Advances the paused main looper's clock, running runnables due within 300 ms. If the
        // fragment waited longer, the next title check would still see the old step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static View findKey(View v, int digit) {
        // && binds tighter than ||, so a view matches either as a KeyPadView whose tag equals the
        // Integer digit or as any Button whose text is the digit string. The search is
        // depth-first, and the first match in child order wins.
        if (v instanceof KeyPadView && Integer.valueOf(digit).equals(v.getTag())
                || v instanceof Button && String.valueOf(digit).equals(((Button) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findKey(((ViewGroup) v).getChildAt(i), digit);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Typed keys, then whether the entry vibrated (the PIN pad's vibration ends during the delay). */
    private boolean typeVibrates(String digits) {
        // Both are reset so that vibration or toasts from earlier typing do not count toward this
        // entry.
        ShadowVibrator.reset();
        ShadowToast.reset();
        type(digits);
        // Reads the duration that the vibrator shadow recorded. After the reset it is 0 unless
        // this entry vibrated.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0;
    }

    @Test
    public void enableWithNoPasscodeAsksTwiceSavesAndStartsServiceInEachStyle() {
        // Covers every index of FRAGMENTS, with no passcode stored, so enabling must first ask for
        // a new one.
        for (int style = 0; style < 6; style++) {
            openHome(style, null);
            click(R.id.enable_btn);
            assertEquals("style " + style, FRAGMENTS[style], current().getClass());
            assertEquals(app.getString(R.string.new_pass), title());
            type("1590");
            assertEquals(app.getString(R.string.re_pass), title());
            type("1590");
            assertEquals("1590", LockPrefs.getPasscode(app));
            assertTrue(LockPrefs.isLockEnabled(app));
            // The queue was emptied in openHome, so this intent comes from saving the new passcode
            // in this round.
            Intent started = shadowOf(app).getNextStartedService();
            assertNotNull("no service started, style " + style, started);
            assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
            assertTrue(current() instanceof HomeFragment);
        }
    }

    @Test
    public void changeRefusesWrongOldPasscodeThenTakesRightOne() {
        for (int style : CHANGE_STYLES) {
            openHome(style, "1234");
            click(R.id.change_btn);
            assertEquals(FRAGMENTS[style], current().getClass());
            assertEquals(app.getString(R.string.old_pass), title());
            // A wrong old passcode must vibrate, show the old-passcode error and stay on the same
            // step.
            assertTrue("style " + style, typeVibrates("4321"));
            assertEquals(app.getString(R.string.error_old_passcode), ShadowToast.getTextOfLatestToast());
            assertEquals(app.getString(R.string.old_pass), title());
            assertFalse(typeVibrates("1234"));
            assertEquals(app.getString(R.string.new_pass), title());
            // typeVibrates reset the toasts, so null means the right old passcode showed none.
            assertNull(ShadowToast.getLatestToast());
            // Still the old value, since the change finishes only after the new code is entered
            // twice.
            assertEquals("1234", LockPrefs.getPasscode(app));
        }
    }

    @Test
    public void changeWithMismatchedRepeatGoesBackToNewPasscode() {
        for (int style : CHANGE_STYLES) {
            openHome(style, "1234");
            click(R.id.change_btn);
            // In order: the right old code, then a new code, then a repeat that differs in its
            // last digit.
            type("1234");
            type("5678");
            assertTrue("style " + style, typeVibrates("5670"));
            assertEquals(app.getString(R.string.error_new_passcode_not_match),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(app.getString(R.string.new_pass), title());
            // The mismatch stores nothing, so the old passcode remains.
            assertEquals("1234", LockPrefs.getPasscode(app));
            type("5670");
            type("5670");
            assertEquals("5670", LockPrefs.getPasscode(app));
            assertTrue(current() instanceof HomeFragment);
            // openHome disabled the lock, and changing the passcode leaves it off and starts no
            // service. This differs from the enable path.
            assertFalse(LockPrefs.isLockEnabled(app));
            assertNull(shadowOf(app).getNextStartedService());
        }
    }
}
