/*
 * Drives the lock service, the lock activity and the application start under Robolectric, checking
 * the path from a screen-off broadcast to a lock intent, passcode entry, the hand-over to finger
 * unlock, the phone-call rules and the one-time photo cleanup. Each test sends a broadcast or a
 * call-state change and then idles the main looper, so queued receivers and delayed checks run
 * before any assertion. Started activities and services are read from the shadow application's
 * queues, and tests drain them with nextLockIntent before the step they check. LockPrefs and the
 * static LockScreenActivity.isRunning are state shared between tests, and setUp resets them.
 */
package idev.lockscreen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.idev.app.security.lockscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.time.Duration;

import idev.lockscreen.MyApplication;
import idev.lockscreen.activity.LockScreenActivity;
import idev.lockscreen.activity.MainActivity;
import idev.lockscreen.activity.PreviewLock;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The static flag is set back to false so each test begins with no lock marked as running.
        LockScreenActivity.isRunning = false;
        // Every test starts with passcode 1234 and the keypad lock on, and tests that need other
        // settings change them after this.
        LockPrefs.setPasscode("1234", app);
        LockPrefs.enableLock(app);
    }

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered through the main looper, so without idling no lock intent
        // would be queued yet when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The lock the service asked for, or null. All started intents are taken.
     */
    private Intent nextLockIntent() {
        // Drains the whole queue but keeps only the first intent, so a second start from the same
        // event cannot leak into a later assertion; an empty queue gives null.
        Intent first = null;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertEquals(LockScreenActivity.class.getName(), next.getComponent().getClassName());
            // Every start must be the lock screen with FLAG_ACTIVITY_NEW_TASK, which Android
            // requires when an activity is started from outside an activity context such as a
            // service.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            first = first == null ? next : first;
        }
        return first;
    }

    private void callState(int state) {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(state, "5551234");
        // Idling lets the new call state reach whatever the service has registered before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(LockScreenActivity lock, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns the character into its digit, e.g. '7' (55) minus '0' (48) gives 7,
            // which is autoboxed to an Integer to match the key's tag.
            lock.getWindow().getDecorView().findViewWithTag(c - '0').performClick();
        }
    }

    /** Presses the keys and lets the entry be checked, 300 ms after the last key. */
    private void type(LockScreenActivity lock, String digits) {
        press(lock, digits);
        // Idling for less time would leave the entry unchecked, so the isFinishing and vibration
        // assertions would see the state from before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private int dotRes(ViewGroup dots, int i) {
        // Gives the resource the dot was inflated from, which tells a filled dot (bb) from an
        // empty one (circle_shape).
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void screenOffOpensLockAndRightPasscodeUnlocks() throws Exception {
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().get();
        // Discards any lock start queued by creating the service, so the next check sees only
        // starts caused by later steps.
        nextLockIntent();
        // tapping the foreground notification opens Home
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screenOff();
        Intent lockIntent = nextLockIntent();
        assertTrue(lockIntent != null);

        // setup runs create, start and resume, so the lock is fully shown and isRunning is already
        // true.
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class, lockIntent).setup();
        LockScreenActivity lock = controller.get();
        assertTrue(LockScreenActivity.isRunning);
        // The plain keypad lock starts no other activity; the finger-unlock test expects a
        // different result here.
        assertNull(shadowOf(lock).getNextStartedActivity());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        // Only destroying the activity clears isRunning; finishing alone is not checked for that.
        controller.destroy();
        assertFalse(LockScreenActivity.isRunning);
    }

    @Test
    public void wrongPasscodeClearsDotsVibratesAndLetsTheRightOneIn() {
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        ViewGroup dots = lock.findViewById(R.id.idicator);
        assertEquals(4, dots.getChildCount());
        press(lock, "11");
        // After two presses the dot at index 1, the second one, is filled.
        assertEquals(R.drawable.bb, dotRes(dots, 1));
        // Two more 1s make 1111, a full four-digit entry, and the wait lets it be checked: the
        // wrong code vibrates and resets all four dots.
        type(lock, "11");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        for (int i = 0; i < 4; i++) {
            assertEquals(R.drawable.circle_shape, dotRes(dots, i));
        }
        assertFalse(lock.isFinishing());
        // Back does not close the lock while the passcode is still needed.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void fingerUnlockOpensOverTheLockOrAlone() {
        // With finger unlock on and the keypad lock also on, the lock opens PreviewLock over
        // itself and stays open.
        LockPrefs.setSlideUnlock(true, app);
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(PreviewLock.class.getName(), next.getComponent().getClassName());
        assertFalse(lock.isFinishing());

        // the finger lock alone: the service still locks on screen-off, the activity only hands over
        LockPrefs.disableLock(app);
        Robolectric.buildService(LockScreenService.class).create();
        nextLockIntent();
        screenOff();
        // With the keypad lock off, the activity only passes to PreviewLock and then finishes.
        lock = Robolectric.buildActivity(LockScreenActivity.class, nextLockIntent()).setup().get();
        assertEquals(PreviewLock.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());

        LockPrefs.setSlideUnlock(false, app);
        // Drains the queue so that only a start caused by the next screen-off would be seen; with
        // both unlock modes off none comes.
        nextLockIntent();
        screenOff();
        assertNull(nextLockIntent());
    }

    @Test
    public void ringingCallClosesLockAndIdleOpensItAgain() {
        Robolectric.buildService(LockScreenService.class).create();
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        nextLockIntent();
        // A ringing call closes a shown lock.
        callState(CALL_STATE_RINGING);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // while ringing, screen-off shows no lock over the call
        screenOff();
        assertNull(nextLockIntent());
        // a repeated ringing with the lock gone does not forget that it showed
        callState(CALL_STATE_RINGING);
        callState(CALL_STATE_IDLE);
        // Idle after a ringing call that closed a shown lock reopens it and clears the remembered
        // recent-locked flag.
        assertTrue(nextLockIntent() != null);
        assertFalse(LockPrefs.isRecentLocked(app));
        // screen-off locks again, and a later idle restores nothing
        screenOff();
        assertTrue(nextLockIntent() != null);
        nextLockIntent();
        // The lock shown here was not closed by a call, so going idle restores nothing.
        callState(CALL_STATE_IDLE);
        assertNull(nextLockIntent());
    }

    @Test
    public void callRulesRestoreOnlyAnAnsweredCallOverAShownLock() {
        Robolectric.buildService(LockScreenService.class).create();
        nextLockIntent();
        // ringing with no lock showing restores nothing
        callState(CALL_STATE_RINGING);
        callState(CALL_STATE_IDLE);
        assertNull(nextLockIntent());

        // answered call over a shown lock: restored when it ends
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        callState(CALL_STATE_RINGING);
        controller.destroy();
        // Answering moves the call to offhook, and a screen-off during it shows no lock over the
        // call.
        callState(CALL_STATE_OFFHOOK);
        screenOff();
        assertNull(nextLockIntent());
        callState(CALL_STATE_IDLE);
        assertTrue(nextLockIntent() != null);

        // outgoing call: the lock is not restored, even if it was remembered
        LockPrefs.setRecentLocked(true, app);
        // Going offhook straight from idle, with no ringing before it, clears the remembered flag,
        // so the lock is not restored.
        callState(CALL_STATE_OFFHOOK);
        assertFalse(LockPrefs.isRecentLocked(app));
        screenOff();
        assertNull(nextLockIntent());
        callState(CALL_STATE_IDLE);
        assertNull(nextLockIntent());
        screenOff();
        // Once the call is over, screen-off locks as usual again.
        assertTrue(nextLockIntent() != null);
    }

    @Test
    public void appStartRunsServiceForEitherLockAndCleansPhotosOnce() throws Exception {
        MyApplication myApp = (MyApplication) app;
        File files = app.getFilesDir();
        // Creates ten files, p0 to p9; after cleanup p0 to p8 must be gone while p9 stays.
        for (int i = 0; i <= 9; i++) {
            assertTrue(new File(files, "p" + i + ".jpg").createNewFile());
        }
        LockPrefs.setCleanupEnabled(true, app);
        LockPrefs.disableLock(app);
        // Empties the service-start queue so the next check sees only starts from onCreate.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // With both unlock modes off, onCreate starts no service but still runs the cleanup once
        // and then turns the setting off.
        myApp.onCreate();
        assertNull(shadowOf(app).getNextStartedService());
        for (int i = 0; i < 9; i++) {
            assertFalse(new File(files, "p" + i + ".jpg").exists());
        }
        assertTrue(new File(files, "p9.jpg").exists());
        assertFalse(LockPrefs.isCleanupEnabled(app));

        // cleanup is off now: a new photo stays
        assertTrue(new File(files, "p0.jpg").createNewFile());
        LockPrefs.setSlideUnlock(true, app);
        // Finger unlock alone is enough for onCreate to start the service.
        myApp.onCreate();
        assertTrue(new File(files, "p0.jpg").exists());
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        LockPrefs.setSlideUnlock(false, app);
        LockPrefs.enableLock(app);
        // The keypad lock alone also makes onCreate start the service.
        myApp.onCreate();
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
