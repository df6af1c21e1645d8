/*
 * Fills a status row with the carrier name, the battery percentage and a Wi-Fi indicator, taking
 * each view by its child position in the given ViewGroup. start registers a signal-strength
 * listener and posts this runnable on the root view. Each run updates the text and the icon and
 * posts itself again after the interval, until stop removes the pending callbacks and the
 * listener. The updates run wherever the view's posted runnables run.
 */
package idev.lockscreen.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.support.v7.widget.AppCompatImageView;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Holds the status bar views and reschedules itself periodically while started.
 */

public class StatusUpdater implements Runnable {

    private static final String TAG = "StatusUpdater";

    /**
     * A delay of 300 ms between updates; run reposts itself with this delay on every pass.
     */
    private static int UPDATE_INTERVAL_MS = 300;

    private Context context;
    private ViewGroup rootView;

    private WifiManager wifiManager;
    private WifiInfo wifiInfo = null;

    private TextView carrierText;
    private TextView batteryText;

    private AppCompatImageView wifiIcon;
    private AppCompatImageView batteryIcon;
    private AppCompatImageView signalIcon;

    public StatusUpdater(View rootView) {
        this.rootView = (ViewGroup) rootView;
        context = rootView.getContext();

        initViews();
    }

    private void initViews() {
        if(!isSupported()) return;

        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The row must keep this child order: 0 signal icon, 1 carrier text, 2 Wi-Fi icon, 4
        // battery text, 5 battery icon; child 3 is not used. Any other order makes these casts
        // throw.
        wifiIcon = (AppCompatImageView)rootView.getChildAt(2); // 2: wifi
        signalIcon = (AppCompatImageView)rootView.getChildAt(0); // 0: signal
        batteryIcon = (AppCompatImageView)rootView.getChildAt(5); // 5 battery

        carrierText = (TextView)rootView.getChildAt(1); // 1: operator
        batteryText = (TextView)rootView.getChildAt(4); // 4: bat
    }

    private NetworkInfo networkInfo;
    /**
     * The Wi-Fi NetworkInfo is looked up on the first call and the same object is used on every
     * later call.
     */
    private boolean isWifiConnected() {
        if(networkInfo == null) {
            networkInfo =
                    ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return networkInfo.isConnected();
    }
    private PhoneStateListener signalListener = new PhoneStateListener(){
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Only makes the signal icon visible; the strength value is not used to pick a level.
            signalIcon.setVisibility(View.VISIBLE);
        }
    };

    public void stopListening() {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(signalListener, PhoneStateListener.LISTEN_NONE);
    }

    private boolean isSupported() {
        return true;
    }

    public void start() {
        if(!isSupported()) return;
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // Removing any pending callback first keeps a repeated start from running two update
        // loops.
        rootView.removeCallbacks(this);
        rootView.post(this);
    }

    public void stop() {
        if(!isSupported()) return;
        rootView.removeCallbacks(this);
        // stopListening and removeSignalListener make the same LISTEN_NONE call.
        stopListening();
        removeSignalListener();
    }

    private void removeSignalListener() {
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(signalListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void run() {
        updateStatus();
        rootView.postDelayed(this, UPDATE_INTERVAL_MS);
    }

    private void updateStatus() {
        carrierText.setText(((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkOperatorName());
        BatteryManager batteryManager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
        // The capacity property is a percentage, so a reading of 57 shows as "57%".
        batteryText.setText(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) + "%");
        wifiIcon.setVisibility(isWifiConnected() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Maps an ASU reading to a level from 0 to 4. 99, the value for an unknown reading, and
     * anything up to 2 give 0. For example, 10 fails the check for 12 or more, meets the one for 8
     * or more and gives 3, while 4 falls through to 1.
     */
    public int getSignalLevel(int asu) {
        int level;
        if(asu <= 2 || asu == 99) level = 0;
        else if(asu >= 12)
            level = 4;
        else if(asu >= 8)
            level = 3;
        else if(asu >= 5)
            level = 2;
        else level = 1;
        return level;
    }


}
