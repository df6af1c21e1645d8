/*
 * Robolectric tests of the finger-hold lock. They cover the setup screen opened from
 * MainActivity's slide button, with its hold-time menu and the toggles that start or stop
 * LockScreenService. They also cover PreviewLock's overlay window, where holding the finger long
 * enough unlocks, releasing or a cancel denies, and a status bar shows carrier, battery and wifi.
 * The lock's views are found through the WindowManager shadow rather than in the activity, so
 * overlay() returning null is how a test sees the lock window gone.
 */
package idev.lockscreen.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.LockScreenService;
import idev.lockscreen.fragment.FingerPreviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FingerLockTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // isShown is static and outlives a test, so it is reset here to keep one test's shown lock
        // from leaking into the next.
        PreviewLock.isShown = false;
        // Both permissions are granted up front so the code under test takes the paths where calls
        // and drawing over other apps are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private View openFingerSetup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.slide_btn).performClick();
        // The fragment switch is posted to the main looper, so it has to run before the fragment
        // and its views can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.root) instanceof FingerPreviewFragment);
        return main.findViewById(R.id.preview).getRootView();
    }

    @Test
    public void holdTimeMenuOpensUnderAnchorAndTapStoresTime() {
        View root = openFingerSetup();
        View anchor = root.findViewById(R.id.bg_spinner);
        anchor.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Lets the popup lay out before screen positions are read. The check is that the list's
        // top sits right at the anchor's bottom edge, for example an anchor at y 200 with height
        // 48 puts the list at 248.
        shadowOf(Looper.getMainLooper()).idle();
        int[] a = new int[2], p = new int[2];
        anchor.getLocationOnScreen(a);
        popup.getContentView().getLocationOnScreen(p);
        assertEquals(a[1] + anchor.getHeight(), p[1]);

        ListView list = (ListView) popup.getContentView();
        // Ten hold times are offered. Position 2 is labelled "3s" and stores 2, so the stored
        // value is an index one less than the seconds shown.
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getChildAt(2);
        assertEquals("3s", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        list.performItemClick(row, 2, 2);
        assertEquals(2, LockPrefs.getTimeLock(app));
        assertEquals("3s", ((TextView) root.findViewById(R.id.text_lock)).getText().toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void previewTurnsFingerUnlockOnAndStartsLockAndService() {
        View root = openFingerSetup();
        root.findViewById(R.id.preview).performClick();
        assertTrue(LockPrefs.isSlideUnlock(app));
        // The started-activity and started-service queues are read in order, so these checks see
        // PreviewLock first and then the service.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewLock.class.getName(), started.getComponent().getClassName());
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void activeRowTogglesFingerUnlockAndService() {
        View root = openFingerSetup();
        View row = root.findViewById(R.id.view_active);
        // Turning finger unlock on starts the service, and turning it off only stops the service
        // when no other lock is enabled.
        row.performClick();
        assertTrue(LockPrefs.isSlideUnlock(app));
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Another lock still on: the service keeps running.
        LockPrefs.enableLock(app);
        row.performClick();
        assertFalse(LockPrefs.isSlideUnlock(app));
        // Null here means no stop was requested while the passcode lock was still on.
        assertNull(shadowOf(app).getNextStoppedService());
        LockPrefs.disableLock(app);
        row.performClick();
        // With no other lock on, the second of these two clicks turns finger unlock off and stops
        // the service.
        row.performClick();
        assertFalse(LockPrefs.isSlideUnlock(app));
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private View overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        java.util.List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        for (View v : views) {
            // The finger image identifies the lock's window among all the windows added to
            // WindowManager.
            if (v.findViewById(R.id.image_finger) != null) return v;
        }
        return null;
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down and event time are the same instant, at point (5, 5) inside the view, with no
        // modifier keys.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    private static void idle(long ms) {
        // Advances the fake clock and runs every main-looper task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void holdingTheFingerForTimeLockPlusOneSecondsUnlocks() {
        // Stored value 2 means a 3 second hold. The unlock is expected after 2400 ms of holding
        // but by 3300 ms, which is why the idles are split at those points.
        LockPrefs.setTimeLock(2, app);
        ActivityController<PreviewLock> c = Robolectric.buildActivity(PreviewLock.class).setup();
        assertTrue(PreviewLock.isShown);
        View finger = overlay().findViewById(R.id.image_finger);
        TextView title = (TextView) overlay().findViewById(R.id.title_scan);
        touch(finger, MotionEvent.ACTION_DOWN);
        idle(1000);
        idle(1000);
        idle(400);
        assertFalse(c.get().isFinishing());
        idle(600);
        idle(300);
        assertTrue(c.get().isFinishing());
        // Unlocking removes the overlay window as well as finishing the activity.
        assertNull(overlay());
        // the still-held finger's ticks end with the screen
        c.destroy();
        // Two more seconds after destroy must leave the success text in place, so no tick runs
        // after the screen ends.
        idle(2000);
        assertEquals(app.getString(R.string.access_success), title.getText().toString());
    }

    @Test
    public void releasingEarlyDeniesAndVibratesAndStaysLocked() {
        LockPrefs.setTimeLock(2, app);
        ActivityController<PreviewLock> c = Robolectric.buildActivity(PreviewLock.class).setup();
        View lock = overlay();
        touch(lock.findViewById(R.id.image_finger), MotionEvent.ACTION_DOWN);
        idle(1000);
        // Released after one second, short of the three needed, so access is denied.
        touch(lock.findViewById(R.id.image_finger), MotionEvent.ACTION_UP);
        TextView title = (TextView) lock.findViewById(R.id.title_scan);
        assertEquals(app.getString(R.string.access_denial), title.getText().toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Five seconds on, the lock is still up and the title is back to the prompt.
        idle(5000);
        assertFalse(c.get().isFinishing());
        assertNotNull(overlay());
        assertEquals(app.getString(R.string.press_unlock), title.getText().toString());

        // a hold that the system cancels stops counting: the lock stays
        touch(lock.findViewById(R.id.image_finger), MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(lock.findViewById(R.id.image_finger), MotionEvent.ACTION_CANCEL);
        // Idling past the full hold time after a cancel checks that the cancel really stopped the
        // count.
        idle(5000);
        assertFalse(c.get().isFinishing());
        assertNotNull(overlay());
    }

    /**
     * Sets the carrier name, a battery capacity of 57 and the wifi state on the shadows, then
     * opens PreviewLock. The 300 ms idle lets the status bar fill in before its group is returned.
     */
    private ViewGroup statusBar(boolean wifi) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier X");
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        Robolectric.buildActivity(PreviewLock.class).setup();
        idle(300);
        return (ViewGroup) overlay().findViewById(R.id.status_indicator);
    }

    @Test
    public void statusBarShowsCarrierBatteryAndWifiState() {
        ViewGroup bar = statusBar(true);
        // Child 1 holds the carrier, child 4 the battery percent and child 2 the wifi icon.
        assertEquals("Carrier X", ((TextView) bar.getChildAt(1)).getText().toString());
        assertEquals("57%", ((TextView) bar.getChildAt(4)).getText().toString());
        assertEquals(View.VISIBLE, bar.getChildAt(2).getVisibility());
    }

    @Test
    public void wifiIconHiddenWhileWifiDisconnected() {
        // The check is for INVISIBLE exactly, not GONE.
        assertEquals(View.INVISIBLE, statusBar(false).getChildAt(2).getVisibility());
    }
}
