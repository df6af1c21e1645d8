/*
 * Runs as a foreground service that listens for screen-off broadcasts and for call-state changes.
 * Screen off starts the lock screen activity. A new ring hides the lock screen through a
 * synchronous local broadcast and records in LockPrefs whether it was showing, so that the return
 * to idle can bring it back. Each callback compares the new call state with the one stored in
 * LockPrefs from the previous callback. The screen receiver is dropped while a call is off-hook or
 * ringing and registered again on idle.
 */
package idev.lockscreen.control;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.activity.LockScreenActivity;
import idev.lockscreen.activity.MainActivity;

/**
 * Foreground service that shows the lock screen when the screen turns off
 * and removes it while a call is ringing or in progress.
 */
public class LockScreenService extends Service {

    private static final String TAG = LockScreenService.class.getSimpleName();

    public static final int NOTIFICATION_ID = 999;

    public static final String ACTION_START_NOTIFICATION = "action_start_notification";
    public static final String ACTION_STOP_NOTIFICATION = "action_stop_notification";

    /**
     * Created on the first listenPhoneState call and reused after that.
     */
    private PhoneStateHandler stateListener = null;

    /**
     * Static nested class that reaches the service only through the reference it is given. Its run
     * method starts the lock screen and clears the recent-locked flag.
     */
    private static class PhoneStateHandler extends PhoneStateListener implements Runnable {

        private LockScreenService service;

        public PhoneStateHandler(LockScreenService service) {
            this.service = service;
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            Log.d(TAG, "phoneNumber: " + phoneNumber);
            // On Android O and later the number is replaced with "1", so the non-empty check in
            // the ringing case always passes on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                phoneNumber = "1";
            }


            // Read before the switch and saved only at the end, so every case sees the state from
            // before this callback.
            int recentState = LockPrefs.getRecentPhoneState(service);

            boolean isLocked = LockScreenActivity.isRunning;

            boolean recentLocked = LockPrefs.isRecentLocked(service);

            Log.d(TAG, "recentLocked: " + recentLocked);

            switch (state) {
                // If the previous state was ringing, an answered call leaves recentLocked as it
                // was, so idle can restore the lock. For an outgoing call the flag is cleared, so
                // idle does not relock. Either way the screen receiver is dropped for the length
                // of the call.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "callstate 1");
                    if (recentState == TelephonyManager.CALL_STATE_RINGING) {
                        // an incoming call was answered
                        Log.d(TAG, "user accept call");
                    } else {
                        Log.d(TAG, "user make a call");
                        // remove lock screen when user make a call
                        LockPrefs.setRecentLocked(false, service);
                    }

                    service.unregisterScreenReceiver();

                    break;
                // Trace: ringing while locked stores true; off-hook after ringing keeps it; idle
                // then starts the lock screen, clears the flag and registers the screen receiver
                // again.
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "callstate 3");
                    if (recentLocked) {
                        startLockScreenActivity(service);
                        LockPrefs.setRecentLocked(false, service);
                    }

                    service.registerScreenReceiver();

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "callstate 2");
                    // Acts only on the change into ringing, so a repeated ringing report does not
                    // overwrite the stored flag.
                    if (recentState != TelephonyManager.CALL_STATE_RINGING) {
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            // remove lock screen when phone is ringing
                            Log.d(TAG, "remove lock screen, isLocked = " + isLocked);
                            LockPrefs.setRecentLocked(isLocked, service);

                            // Sends command 0 on the local filter; the matching receivers run
                            // before sendBroadcastSync returns.
                            sendCommand(service, 0);

                            Log.d(TAG, "updated isLocked = " + isLocked);

                            service.unregisterScreenReceiver();
                        }
                    }
                    break;
            }
            // Skips the write when the state is unchanged, for example on repeated idle reports.
            if (recentState != state) {
                LockPrefs.setRecentPhoneState(state, service);
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "auto start lockscreen");
            startLockScreenActivity(service);
            // reset recent lock
            LockPrefs.setRecentLocked(false, service);
        }
    }

    public void registerScreenReceiver() {
        // Dropped first, so a second call (the IDLE state reported at once when listening starts)
        // does not register it twice.
        unregisterScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // ACTION_SCREEN_ON is added to the filter, but the receiver only logs it.
        registerReceiver(screenReceiver, filter);
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (context != null && intent != null &&
                    intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                Log.d(TAG, "ACTION_SCREEN_OFF");
                // screen off, start lock screen
                startLockScreenActivity(context);

            } else if (context != null && intent != null &&
                    intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                Log.d(TAG, "ACTION_SCREEN_ON");

            }
        }
    };

    /**
     * Registering for call-state changes also delivers the current state at once, which reaches
     * the IDLE case and registers the screen receiver again.
     */
    public void listenPhoneState() {
        if (stateListener == null) {
            stateListener = new PhoneStateHandler(this);
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stopListenPhoneState() {

        try {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(stateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void unregisterScreenReceiver() {
        // unregisterReceiver throws when the receiver is not registered; the exception is
        // swallowed because OFFHOOK, onDestroy and registerScreenReceiver may unregister.
        try {
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the lock screen activity in a new task when the lock or slide unlock is enabled.
     */
    public static void startLockScreenActivity(Context ctx) {

        // Either flag is enough. FLAG_ACTIVITY_NEW_TASK is required because the method is called
        // from a service, a receiver and the application context, none of them an activity.
        if (LockPrefs.isLockEnabled(ctx) || LockPrefs.isSlideUnlock(ctx)) {
            Log.d(TAG, "start lock screen activity");
            Intent lockIntent = new Intent(ctx, LockScreenActivity.class);
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(lockIntent);
        }
    }

    /**
     * Delivered only within this app through LocalBroadcastManager, under the action name given
     * here.
     */
    private static void sendCommand(Context context, int command) {
        Intent intent = new Intent("com.bsoft.lock_screen.filter");
        intent.putExtra("command", command);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    /**
     * The receiver and the phone listener are set up before the service becomes foreground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        registerScreenReceiver();
        listenPhoneState();

        startForegroundNotification();
    }

    public static final String CHANNEL_ID = "_lock";
    public static final int CONTENT_INTENT_REQUEST_CODE = 0;
    /**
     * On O and later, creates a low-importance channel with no vibration and no badge before
     * building the notification. Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT
     * replaces the extras of an existing pending intent with the same request code.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getApplicationContext().getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            NotificationManager notificationService = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationService != null) {
                notificationService.createNotificationChannel(notificationChannel);
            }
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingStartIntent = PendingIntent.getActivity(getApplicationContext(),
                CONTENT_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setContentText(getApplicationContext().getString(R.string.turn_on_app_lock))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(pendingStartIntent);

        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // The minimum priority, used for ordering before channels existed.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        // Uses NOTIFICATION_ID, so this notification is the one that stopForeground(true) removes.
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed and deliver a null
     * intent, which is why the intent and its action are checked for null. The stop action removes
     * the notification and stops the service, and the start action shows the lock screen.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_STOP_NOTIFICATION)) {
                stopForeground(true);
                stopSelf();

            }

            // start lock
            if (intent.getAction().equals(ACTION_START_NOTIFICATION)) {
                startLockScreenActivity(getApplicationContext());
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy service");
        // Both listeners are released before super.onDestroy; unregisterScreenReceiver swallows
        // the error if the receiver was already dropped during a call.
        stopListenPhoneState();
        unregisterScreenReceiver();
        super.onDestroy();
    }
}
