/*
 * Settings screen for slide unlock. A switch row mirrors and toggles the slide-unlock preference
 * and starts or stops LockScreenService, a drop-down menu picks a lock delay from 1s to 10s, and a
 * preview button opens PreviewLock. The delay is stored in LockPrefs as a menu position and turned
 * back into a label through delays, so the menu items and that array must keep the same order. The
 * finger image spins while visible: onResume restarts it, while onStop and startPreview clear it.
 */
package idev.lockscreen.fragment;

import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.idev.app.security.lockscreen.R;
import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;

import idev.lockscreen.activity.PreviewLock;
import idev.lockscreen.adapter.TitleMenuAdapter;
import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.LockScreenService;

public class FingerPreviewFragment extends BaseFragment implements View.OnClickListener {
    private Animation rotateAnimation;
    private Animation rotateSlowAnimation;
    private SwitchCompat fingerSwitch;
    private Animation bounceAnimation;
    private Animation rotateLtrAnimation;
    private ImageView fingerImage;
    private ImageView previewImage;
    private LinearLayout activeLayout;
    private Spinner spinner;
    private TextView lockText;
    /**
     * Indexed by the stored delay position: 0 is "1s" and 9 is "10s".
     */
    String[] delays = new String[]{"1s", "2s", "3s", "4s", "5s", "6s", "7s", "8s", "9s", "10s"};
    private CustomPowerMenu powerMenu;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preview_finger, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        loadAnimations();

        getView().findViewById(R.id.bg_spinner).setOnClickListener(this);
        getView().findViewById(R.id.preview).setOnClickListener(this);
        // Built once per view. Passing this ties the menu to the fragment's lifecycle.
        // itemClickListener is a field initialised at construction, so it is already non-null
        // here.
        powerMenu = createPowerMenu(context, this, itemClickListener);

        lockText = (TextView) getView().findViewById(R.id.text_lock);

        activeLayout = (LinearLayout) getView().findViewById(R.id.view_active);
        activeLayout.setOnClickListener(this);

        fingerSwitch = (SwitchCompat) getView().findViewById(R.id.enable_switch_finger);
        fingerSwitch.setChecked(LockPrefs.isSlideUnlock(context));

        fingerImage = (ImageView) getView().findViewById(R.id.finger_2);
        fingerImage.startAnimation(rotateSlowAnimation);
    }

    private void loadAnimations() {

        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        rotateSlowAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_slow);
        bounceAnimation = AnimationUtils.loadAnimation(context, R.anim.bounce);
        rotateLtrAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_ltr);
    }

    @Override
    public void onResume() {
        // The stored delay is used directly as an index, so it must lie in 0..9 or the lookup
        // throws; a stored 2 shows "3s". The switch is re-read because the preview button changes
        // the preference without touching the switch.
        lockText.setText(delays[LockPrefs.getTimeLock(context)]);
        if (rotateSlowAnimation != null) {
            fingerImage.startAnimation(rotateSlowAnimation);
        }
        fingerSwitch.setChecked(LockPrefs.isSlideUnlock(context));
        super.onResume();
    }

    /**
     * The menu's showing state drives the toggle, and the drop-down is anchored under bg_spinner.
     */
    public void toggleMenu() {
        if (powerMenu.isShowing()) {
            powerMenu.dismiss();
        } else {

            powerMenu.showAsDropDown(getView().findViewById(R.id.bg_spinner));

        }
    }

    private OnMenuItemClickListener<String> itemClickListener = new OnMenuItemClickListener<String>() {
        @Override
        public void onItemClick(int position, String item) {
            // position is the menu index, so picking the third item stores 2 and shows "3s", the
            // same label onResume rebuilds from delays[2].
            lockText.setText(item);
            LockPrefs.setTimeLock(position, context);
            powerMenu.dismiss();
        }
    };

    /**
     * The ten items must match delays in order, because the clicked position is what gets saved.
     */
    public static CustomPowerMenu createPowerMenu(Context context,
                                                  LifecycleOwner owner,
                                                  OnMenuItemClickListener listener) {
        return new CustomPowerMenu.Builder<String, TitleMenuAdapter>(context, new TitleMenuAdapter())
                .addItem("1s")
                .addItem("2s")
                .addItem("3s")
                .addItem("4s")
                .addItem("5s")
                .addItem("6s")
                .addItem("7s")
                .addItem("8s")
                .addItem("9s")
                .addItem("10s")
                .setLifecycleOwner(owner)
                .setAnimation(MenuAnimation.DROP_DOWN)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setDivider(new ColorDrawable(context.getResources().getColor(R.color.background)))
                .setDividerHeight(1)
                .setOnMenuItemClickListener(listener)
                .build();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bg_spinner:
                toggleMenu();
                break;
            case R.id.preview:
                LockPrefs.setSlideUnlock(true, context);
                startPreview(context);
                context.startService(new Intent(context, LockScreenService.class));
                break;
            case R.id.view_active:
                // Turning off stops the service only when the other lock option is also disabled,
                // so the service keeps running while that option needs it. Turning on starts the
                // service first, then records the preference.
                if (fingerSwitch.isChecked()) {
                    fingerSwitch.setChecked(false);
                    LockPrefs.setSlideUnlock(false, context);
                    if (!LockPrefs.isLockEnabled(context)) {
                        getActivity().stopService(new Intent(getActivity(), LockScreenService.class));
                    }
                } else {
                    getActivity().startService(new Intent(getContext(), LockScreenService.class));
                    fingerSwitch.setChecked(true);
                    LockPrefs.setSlideUnlock(true, context);
                }
                break;
        }
    }

    public void startPreview(Context context) {
        Intent lockIntent = new Intent(context, PreviewLock.class);
        // NEW_TASK lets the activity start even when context is not an Activity.
        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(lockIntent);

        // The spin stops while the preview covers this screen; onResume starts it again.
        fingerImage.clearAnimation();
    }

    @Override
    public void onStop() {
        fingerImage.clearAnimation();
        super.onStop();
    }
}
