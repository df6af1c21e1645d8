/*
 * Provides the shared part of a lock view. The constructor reads the config helper, the
 * max_passcode_length integer and the wallpaper view from the root view, then, unless told not to,
 * runs initialize: it fills in the date and time, lets the subclass build its input views and
 * indicator, and calls onResume. Subclasses pass finished input to handleInput, which compares it
 * with the stored passcode and reports the result to the listener. A minute-tick receiver,
 * registered on the root view's context, refreshes the date and time until clearWallpaper or a
 * date-time view swap unregisters it.
 */
package idev.lockscreen.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.util.ConfigHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base for lock views: shows date and time, holds the wallpaper and checks the entered passcode.
 */
public abstract class BaseLockView {
    /**
     * Read once from a resource in the constructor; this class only stores it for subclasses.
     */
    protected final int maxPasscodeLength;
    /**
     * While this is null, handleInput accepts any input as the right passcode, as long as a
     * listener is set.
     */
    protected String passcode = null;
    protected SequenceMatcher passcodeMatcher = new SequenceMatcher();
    /**
     * Written through setLocked; nothing in this class reads it.
     */
    protected boolean locked = false;

    protected ConfigHelper settings = null;

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setListener(PasscodeListener listener) {
        this.listener = listener;
    }

    /**
     * Formats the time as 24-hour hours and minutes, for example 09:05; the date pattern gives a
     * short weekday, a two-digit day and a short month in the default locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM");

    protected View rootView;
    protected ImageView wallpaper;

    public BaseLockView(final View rootView) {
        this(rootView, true);
        Log.e("base", "core2");
    }

    /**
     * Passing false lets a subclass call initialize once its own constructor has set its fields,
     * because initialize calls abstract methods that would otherwise run before those fields are
     * assigned.
     */
    public BaseLockView(final View rootView, boolean shouldInitialize) {
        this.rootView = rootView;
        settings = ConfigHelper.getInstance(rootView.getContext());
        maxPasscodeLength = rootView.getResources().getInteger(R.integer.max_passcode_length);
        wallpaper = (ImageView)rootView.findViewById(R.id.wallpaper);
        Log.e("ffff", "image");
        if(shouldInitialize) {

            initialize();
        }
    }

    /**
     * Order matters: the date and time go first, then the subclass views and indicator, and
     * onResume runs last so it finds those views in place.
     */
    public void initialize() {
        setupDateTime();
        initInputViews();
        initIndicator();

        onResume();

    }

    public interface PasscodeListener {
        public void onKeyPressed(int key);
        public void onPasscodeEntered(String passcode);
        public void onPasscodeWrong(String passcode);
        public void onPasscodeChanged(String passcode);
    }

    /**
     * Also unregisters the time-tick receiver, so this works as the teardown call as well as
     * dropping the image.
     */
    public void clearWallpaper() {
        unregisterTimeTick();
        if (wallpaper != null) {
            wallpaper.setImageBitmap(null);
        }
    }

    public ImageView getWallpaper() {
        return wallpaper;
    }

    protected PasscodeListener listener;

    /**
     * With passcode "1234", input " 1234 " trims to a match and onPasscodeEntered gets the
     * untrimmed input. With no passcode and no listener, the else branch runs, the comparison with
     * null fails, and reset is called with no callback.
     */
    protected void handleInput(String input) {
        if (passcode == null && listener != null) {
            listener.onPasscodeEntered(input);
        } else {
            if (input.trim().equals(passcode)) {
                if (listener != null) {
                    listener.onPasscodeEntered(input);
                }
            } else {
                // reset runs before onPasscodeWrong, so the listener sees a cleared input view.
                reset();
                if (listener != null) {
                    listener.onPasscodeWrong(input);
                }
            }
        }
    }

    public void setWallpaper(ImageView wallpaper) {
        this.wallpaper = wallpaper;
    }

    private TextView dateView;
    private TextView timeView;

    public void setDatetimeView(View datetimeView) {
        this.datetimeView = datetimeView;
    }

    private View datetimeView = null;

    /**
     * Returns early when the layout has no datetime_layout. If a separate view was given through
     * setDatetimeView, the built-in layout hides its first child and shows the enter_pin text in
     * its second, and the clock is drawn in the separate view.
     */
    protected void setupDateTime() {
        ViewGroup parent = (ViewGroup)rootView.findViewById(R.id.datetime_layout);
        if (parent == null) return;
        if (datetimeView != null && datetimeView != parent) {
            unregisterTimeTick();
            parent.getChildAt(0).setVisibility(View.INVISIBLE);
            TextView textView = (TextView)parent.getChildAt(1);
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.enter_pin);
        }
        if (datetimeView == null) {
            datetimeView = parent;
        }
        // Both views are looked up inside whichever view holds the clock, so either may be absent;
        // the tick receiver is registered only when both exist.
        dateView = (TextView)datetimeView.findViewById(R.id.tv_date);
        timeView = (TextView)datetimeView.findViewById(R.id.tv_time);
        if (dateView != null) {
            dateView.setText(dateFormat.format(new Date()));
        }
        if (timeView != null) {
            timeView.setText(timeFormat.format(new Date()));
        }
        if (timeView != null && dateView != null) {
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The filter admits only ACTION_TIME_TICK, which the system sends once a
                    // minute; the check compares the action string anyway.
                    if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                        // refresh date and time every minute
                        try {
                            dateView.setText(dateFormat.format(new Date()));
                            timeView.setText(timeFormat.format(new Date()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // Registered on the root view's context, so unregisterTimeTick must unregister through
            // that same context.
            rootView.getContext().registerReceiver(timeTickReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    private BroadcastReceiver timeTickReceiver;
    /**
     * Nulling the field makes a second call a no-op, instead of unregistering a receiver that is
     * no longer registered.
     */
    private void unregisterTimeTick() {
        if (timeTickReceiver != null) {
            rootView.getContext().unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }
    }

    protected abstract void initInputViews();

    protected abstract void initIndicator();

    /**
     * Called by handleInput after a wrong passcode, before the listener is told.
     */
    public abstract void reset();

    public abstract void onResume();
}
