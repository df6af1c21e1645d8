/*
 * Shows a lock screen as a full-screen overlay window added through WindowManager on top of this
 * activity. onCreate builds the window params, inflates the views in setupViews, adds them as an
 * overlay and starts a StatusUpdater on the status indicator. Holding the finger image runs a
 * one-second tick chain: when the tick count reaches the stored lock time plus one, the screen
 * turns green and the overlay is removed after 300 ms, while an earlier release shows the denial
 * state. A vertical drag on the slide view pulls a quick-control panel up from below the screen
 * bottom, and animateSlide snaps it open or shut on release. onDestroy clears the shown flag and
 * stops the status updater, the ticks and the time receiver.
 */
package idev.lockscreen.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.idev.app.security.lockscreen.R;
import com.romainpiel.shimmer.ShimmerTextView;

import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.StatusUpdater;
import idev.lockscreen.util.AppStoreLauncher;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PreviewLock extends Activity {

    private LayoutParams layoutParams;

    private WindowManager windowManager;

    private View lockView;

    private LayoutInflater inflater;

    private View slideView, barView;

    private View statusIndicator;

    private RelativeLayout titleLayout;

    private TextView titleScanText, dateText, timeText;

    /**
     * timerHandler carries the tick chain; its pending tick is removed on release, on a new press
     * and in onDestroy.
     */
    private Handler timerHandler = new Handler(), uiHandler = new Handler();
    /**
     * pressCount is the count compared with the lock time and is zeroed on release; holdSeconds is
     * the number shown and is zeroed on each press.
     */
    private int pressCount, holdSeconds = 0;
    private BroadcastReceiver timeTickReceiver;

    private ImageView imgFinger, rotateCircle;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "EEE, d MMM yyyy ");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public StatusUpdater statusUpdater;
    /**
     * Static, so other classes can see without an instance whether the preview is up; true from
     * onCreate until onDestroy.
     */
    public static boolean isShown = false;

    /**
     * Both in pixels; controlHeight stays 0 until the panel has been laid out and measured in the
     * posted runnable.
     */
    private int screenHeight, controlHeight;
    private ViewGroup quickControlLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isShown = true;

        int windowType;
        // From API 26 an app overlay must use TYPE_APPLICATION_OVERLAY; older releases take
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, windowType,
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // This application-context manager replaces the one fetched above and is the one that
        // later adds and removes the overlay.
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // The same params object goes to the activity window here and, after the edits below, to
        // the overlay in addView.
        getWindow().setAttributes(layoutParams);
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.OPAQUE;

        // Plain assignment, so the touch flags given to the constructor are dropped and only the
        // helper's flags remain.
        layoutParams.flags = AppStoreLauncher.getWindowFlags(this);

        // Must run before addView and before the StatusUpdater is made, since it sets lockView and
        // statusIndicator.
        initLayout();

        windowManager.addView(lockView, layoutParams);

        statusUpdater = new StatusUpdater(statusIndicator);
        statusUpdater.start();

    }

    private void initLayout() {
        setupViews();
    }

    private void setupViews() {
        View lockTmp = inflater.inflate(R.layout.lockscreen_layout, null);
        FrameLayout frameLayout = (FrameLayout) lockTmp.findViewById(R.id.frame_layout);

        String wallpaper = LockPrefs.getWallpaper(this);
        // A synchronous load, so the wallpaper is decoded on the calling main thread before the
        // layout is finished.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(wallpaper, AppStoreLauncher.getImageOptions());
        ImageView backgroundView = new ImageView(this);
        backgroundView.setImageBitmap(bitmap);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundView.setLayoutParams(createFullLayoutParams());

        statusIndicator = lockTmp.findViewById(R.id.status_indicator);

        slideView = inflater.inflate(R.layout.slide_to_unlock, null);
        imgFinger = (ImageView) slideView.findViewById(R.id.image_finger);
        barView = slideView.findViewById(R.id.barr);
        AnimationUtils.loadAnimation(this, R.anim.rotate);
        Animation rotateSlow = AnimationUtils.loadAnimation(this, R.anim.rotate_slow);
        final Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        final Animation rotateLtr = AnimationUtils.loadAnimation(this, R.anim.rotate_ltr);
        // Hiding the bar when the bounce ends keeps it visible only during the scan animation
        // started by a press.
        bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                barView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        titleLayout = (RelativeLayout) slideView.findViewById(R.id.titleScan_tv);
        View dateLayout = slideView.findViewById(R.id.datetime_layout);
        dateText = (TextView) dateLayout.findViewById(R.id.tv_date);
        timeText = (TextView) dateLayout.findViewById(R.id.tv_time);
        rotateCircle = (ImageView) slideView.findViewById(R.id.image_rorate);
        ImageView circleShape = (ImageView) slideView.findViewById(R.id.circle_shape);
        circleShape.startAnimation(rotateSlow);
        titleScanText = (TextView) slideView.findViewById(R.id.title_scan);

        // On the first call timeTickReceiver is still null, so nothing is unregistered.
        unregisterTimeReceiver();
        if (dateText != null) {
            dateText.setText(dateFormat.format(new Date()));

        }
        if (timeText != null) {
            timeText.setText(timeFormat.format(new Date()));
        }

        // Sizes are read and set in pixels: the date keeps its size, and the time grows by half,
        // e.g. 40 px becomes 60 px.
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateText.getTextSize() * 1);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeText.getTextSize() * 1.5f);
        if (timeText != null && dateText != null) {
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The system sends ACTION_TIME_TICK each minute, so date and time refresh once
                    // a minute after the first fill above.
                    if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                        try {
                            dateText.setText(dateFormat.format(new Date()));
                            timeText.setText(timeFormat.format(new Date()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // slideView was inflated with this activity's context, so this is the same context
            // onDestroy unregisters from.
            slideView.getContext().registerReceiver(timeTickReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK));
        }
        // Press starts the one-second tick chain and the scan animations. Release, or a gesture
        // that the system cancels, stops the ticks and checks the count.
        imgFinger.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rotateCircle.startAnimation(rotateLtr);
                        barView.setVisibility(View.VISIBLE);
                        barView.startAnimation(bounceAnimation);
                        startHoldTimer();
                        // The counter shows 0 until the first tick lands one second after the
                        // press.
                        titleScanText.setText("0");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        barView.clearAnimation();
                        rotateCircle.clearAnimation();
                        timerHandler.removeCallbacks(tickRunnable);
                        // The count is read before being zeroed. With a lock time of 3 a release
                        // after 2 ticks gives 2, not 4, so access is denied.
                        verifyUnlock(pressCount);
                        pressCount = 0;
                        return true;
                }
                return true;
            }
        });

        final ShimmerTextView shimmerText = (ShimmerTextView) slideView.findViewById(R.id.shimmer_tv);
        shimmerText.setVisibility(View.GONE);
        quickControlLayout = (ViewGroup) slideView.findViewById(R.id.layout_quick_control);
        // Drags on the whole slide view move the quick-control panel.
        slideView.setOnTouchListener(slideTouchListener);

        lockView = lockTmp;

        frameLayout.addView(backgroundView);
        frameLayout.addView(slideView);

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;

        // Posting defers this until after layout, when the panel has a measured height; it is then
        // parked at screenHeight, just below the visible area.
        quickControlLayout.post(new Runnable() {
            @Override
            public void run() {
                controlHeight = quickControlLayout.getHeight();
                quickControlLayout.setY(screenHeight);
            }
        });
    }

    private ViewGroup.LayoutParams createFullLayoutParams() {
        ViewGroup.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        return params;
    }

    private void unregisterTimeReceiver() {
        if (timeTickReceiver != null) {
            slideView.getContext().unregisterReceiver(timeTickReceiver);
        }
    }

    /**
     * Removing any pending tick first keeps a second press from running two chains; the first tick
     * lands 1000 ms after the press.
     */
    private void startHoldTimer() {
        holdSeconds = 0;
        timerHandler.removeCallbacks(tickRunnable);
        timerHandler.postDelayed(tickRunnable, 1000);
    }

    private Runnable tickRunnable = new Runnable() {
        public void run() {
            onHoldTick();
        }
    };

    /**
     * Succeeds only when count equals the stored lock time plus one; otherwise it turns the title
     * red, signals an error and restores the blue prompt 500 ms later. It returns false in both
     * branches, and its one caller ignores the result.
     */
    private boolean verifyUnlock(int count) {
        if (count == LockPrefs.getTimeLock(getApplicationContext()) + 1) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.green));
            titleScanText.setText(R.string.access_success);
            if (barView != null && rotateCircle != null) {
                barView.clearAnimation();
                rotateCircle.clearAnimation();
            }
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    finishUnlock();
                }
            }, 300);
        } else {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.red));
            titleScanText.setText(R.string.access_denial);
            AppStoreLauncher.signalError(this);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    titleLayout.setBackground(getResources().getDrawable(R.drawable.blue));
                    titleScanText.setText(R.string.press_unlock);
                }
            }, 500);
            reset();
        }

        return false;
    }

    private void reset() {
    }

    private void finishUnlock() {
        dismiss();
    }

    /**
     * Runs once per second while the finger is held. It always reschedules itself, so only
     * removeCallbacks on release, a new press or onDestroy stops it.
     */
    private void onHoldTick() {
        // With a lock time of 2, ticks land at 1, 2 and 3 seconds; on the third pressCount is 3,
        // equal to 2 + 1, so the title turns green and the overlay goes 300 ms later.
        holdSeconds++;
        pressCount++;
        titleScanText.setText("" + holdSeconds);
        if (pressCount == LockPrefs.getTimeLock(getApplicationContext()) + 1) {
            titleLayout.setBackground(getResources().getDrawable(R.drawable.green));
            titleScanText.setText(R.string.access_success);
            if (barView != null && rotateCircle != null) {
                barView.clearAnimation();
                rotateCircle.clearAnimation();
            }
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    finishUnlock();
                }
            }, 300);

        }
        timerHandler.postDelayed(tickRunnable, 1000);
    }

    /**
     * startY and startSlideY hold the finger and panel positions at the start of the drag;
     * lastSlideY is the panel's last position while it was still below fully open.
     */
    private View.OnTouchListener slideTouchListener = new View.OnTouchListener() {

        private float startY = 0f;
        private int deltaY = 0;
        private float startSlideY = 0f;
        private float lastSlideY = 0f;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    startY = event.getY();
                    startSlideY = quickControlLayout.getY();
                    break;

                case MotionEvent.ACTION_MOVE:

                    // startY minus the raw screen y, so deltaY grows as the finger moves up.
                    deltaY = (int) (startY - event.getRawY());

                    // Until the panel's top reaches its fully open position the panel follows the
                    // finger. With a 1920 px screen and a 400 px panel, open is at 1520, and a 500
                    // px drag from 1920 gives 1420, which is clamped to 1520; the start points are
                    // then rebased so further moves count from there.
                    if (quickControlLayout.getY() > (screenHeight - controlHeight)) {
                        quickControlLayout.setY((int) (startSlideY - deltaY));
                        if (quickControlLayout.getY() <= (screenHeight - controlHeight)) {
                            quickControlLayout.setY(screenHeight - controlHeight);
                            startSlideY = quickControlLayout.getY();
                            startY = event.getY();
                        }
                        lastSlideY = quickControlLayout.getY();
                    } else if (deltaY < 0) {

                        quickControlLayout.setY((int) (startSlideY - deltaY));

                    }

                    break;
                case MotionEvent.ACTION_UP:

                    // Snaps the panel from the last tracked position, then clears every field for
                    // the next gesture.
                    animateSlide(lastSlideY, deltaY);

                    lastSlideY = 0f;
                    startSlideY = 0f;
                    startY = 0f;
                    deltaY = 0;
            }

            return true;
        }
    };

    private void animateSlide(float lastY, int delta) {
        // Opens when the drag went up and the shown part of the panel exceeds a quarter of its
        // height (integer division). With 1920 and 400, lastY 1800 shows 120 > 100, so
        // translationY runs from 280 to 0.
        if (delta > 0 && (screenHeight - lastY) > controlHeight / 4) {
            // lastY 0 means the panel never moved while below fully open; a drag over 10 px then
            // does nothing, and a shorter one animates translationY from 0 to controlHeight.
            if (lastY == 0f) {
                if (delta > 10) {
                    return;
                }

                ObjectAnimator animator = ObjectAnimator.ofFloat(quickControlLayout, "translationY", 0f,
                        controlHeight);
                animator.setDuration(250);
                animator.start();

            } else {
                ObjectAnimator animator = ObjectAnimator
                        .ofFloat(quickControlLayout, "translationY",
                                controlHeight - (screenHeight - lastY), 0f);
                animator.setDuration(250);
                animator.start();

            }
        } else {
            // A panel already at or below the screen bottom has nothing to close.
            if (quickControlLayout.getY() >= screenHeight) {
                return;
            }
            ObjectAnimator animator;
            // Without a tracked position the current y is used. With 1920 and 400, y 1850 shows
            // 70, so translationY runs from 330 to 400.
            if (lastY == 0f) {
                float currentY = quickControlLayout.getY();
                animator = ObjectAnimator.ofFloat(quickControlLayout, "translationY",
                        controlHeight - (screenHeight - currentY), controlHeight);

            } else {
                animator = ObjectAnimator.ofFloat(quickControlLayout, "translationY",
                        controlHeight - (screenHeight - lastY), controlHeight);
            }
            animator.setDuration(250);
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Parks the panel exactly at screenHeight so the next drag starts from the
                    // same closed spot.
                    quickControlLayout.setY(screenHeight);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            animator.start();
        }
    }

    @Override
    protected void onDestroy() {
        isShown = false;
        // The receiver is unregistered from the activity, the same context that registered it in
        // setupViews.
        statusUpdater.stop();
        timerHandler.removeCallbacks(tickRunnable);

        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }
        super.onDestroy();
    }

    /**
     * removeView throws when the view is no longer attached, as on a second call; the exception is
     * ignored so finish still runs, and isFinishing keeps finish from running twice.
     */
    public void dismiss() {
        try {
            windowManager.removeView(lockView);
        } catch (Exception ex) {

        }
        if (!isFinishing())
            finish();
    }

}
