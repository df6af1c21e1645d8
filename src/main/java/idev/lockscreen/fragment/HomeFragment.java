/*
 * Main settings screen of the lock app: it shows the current lock style, sound state and on/off
 * switch, and sends each tapped button to another fragment, a permission request or the lock
 * service. onViewCreated binds views and loads ads, onResume re-reads LockPrefs to refresh the
 * screen, and onClick dispatches by view id. Enabling the lock first gathers call-phone,
 * write-settings and overlay access; the system settings screens report back through
 * onActivityResult, which carries on into toggleLockScreen. Toggling either starts or stops
 * LockScreenService directly or, with no passcode stored, opens a per-style passcode screen whose
 * callback starts the service.
 */
package idev.lockscreen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bsoft.core.AppUtils;
import com.bsoft.core.BannerAdHelper;
import com.bsoft.core.FullAdHelper;
import com.google.android.gms.ads.AdSize;
import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.LockScreenService;
import idev.lockscreen.util.ConfigHelper;
import idev.lockscreen.util.PermissionHelper;
import idev.lockscreen.util.CallRecorderInstaller;

public class HomeFragment extends BaseFragment implements View.OnClickListener, PermissionHelper.PermissionCallback {
    private static final String logTag = "HomeFragment";

    /**
     * Request codes: overlayPermissionRequest is passed to startActivityForResult and matched in
     * onActivityResult, and pictureStorageRequest lets onPermissionGranted tell the picture
     * screen's storage grant apart from the wallpaper screen's
     * PermissionHelper.STORAGE_REQUEST_CODE.
     */
    private static final int overlayPermissionRequest = 10001;
    private static final int pictureStorageRequest = 11;

    /**
     * Set in initViews; onClick calls performKeyFeedback on it first, so clicks depend on
     * initViews having run.
     */
    private ConfigHelper settings = null;

    /**
     * Hidden in onResume when the advertised app is already installed; nothing in this class makes
     * it visible again.
     */
    private RelativeLayout airForceBanner;
    private RelativeLayout adBoxLayout;
    private ImageView soundIcon;
    /**
     * Label of the change-picture button and the name of the active style; both are looked up in
     * initViews and written in onResume.
     */
    TextView textChangePicture;
    TextView subText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // initViews finds views through getView(), which is only non-null once onCreateView has
        // returned, so it runs here rather than in onCreate.
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        setHasOptionsMenu(true);
        // Listeners and the cached views come first; the TextView lookups below must also finish
        // before onResume, which writes to them.
        bindClickListeners();
        setupToolbar();

        settings = ConfigHelper.getInstance(getActivity());
        textChangePicture = (TextView) findView(R.id.text_change_picture);
        subText = (TextView) findView(R.id.sub_text);
        // Both ad helpers are created anew each time the view is created; showInterstitialAd
        // relies on interstitialAd being set here.
        loadBannerAd();
        loadInterstitialAd();

    }

    /**
     * Only style 1 turns this on (see onResume); a non-clickable button does not fire its click
     * listener, and the grey label shows that state.
     */
    private void setChangePictureEnabled(boolean enabled) {
        ViewGroup button = (ViewGroup) findView(R.id.chpicture_btn);
        button.setClickable(enabled);

        if (enabled) {
            textChangePicture.setTextColor(getResources().getColor(R.color.change_picture));
        } else {
            textChangePicture.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the style, passcode or settings screens shows
        // what they stored. Styles 0 to 5 each set the subtitle and the change-picture state; any
        // other value leaves both as they were.
        switch (LockPrefs.getStyle(getActivity())) {
            case 0:
                subText.setText(R.string.iphone);
                setChangePictureEnabled(false);
                break;
            case 1:
                subText.setText(R.string.modern);
                setChangePictureEnabled(true);
                break;
            case 2:
                subText.setText(R.string.water);
                setChangePictureEnabled(false);
                break;
            case 3:
                subText.setText(R.string.circle);
                setChangePictureEnabled(false);
                break;
            case 4:
                subText.setText(R.string.love);
                setChangePictureEnabled(false);
                break;
            case 5:
                subText.setText(R.string.classical);
                setChangePictureEnabled(false);
                break;
        }

        // The icon mirrors the stored flag; the sound case in onClick flips both the same way.
        if (!LockPrefs.isSoundOn(getActivity())) {
            soundIcon.setImageResource(R.drawable.ic_notifications_off_black_24dp);
        } else {
            soundIcon.setImageResource(R.drawable.ic_notifications_active_black_24dp);
        }

        if (AppUtils.isAppInstalled("com.bsoftstudio.airforce", context)) {
            airForceBanner.setVisibility(View.GONE);
        }

        Log.d(logTag, "onResume lock:" + LockPrefs.isLockEnabled(getActivity()));
        // This local shadows the enableSwitch field and is found inside the enable_btn row.
        // Setting it from the stored flag also undoes a check made by toggleLockScreen when the
        // passcode screen was left without saving a passcode.
        SwitchCompat enableSwitch = (SwitchCompat) findView(R.id.enable_btn).findViewById(R.id.myswitch);
        enableSwitch.setChecked(LockPrefs.isLockEnabled(getActivity()));
    }

    private void loadBannerAd() {

        FrameLayout banner = (FrameLayout) findView(R.id.adView);
        new BannerAdHelper(context, banner)
                .setAdSize(AdSize.SMART_BANNER)
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .load();
    }

    protected void loadInterstitialAd() {
        // The helper is kept in interstitialAd and loaded now, so later showInterstitialAd calls
        // find it set.
        interstitialAd = FullAdHelper.create(this.context).setOption(false).setAdUnitId(getString(R.string.full_ad_id));
        interstitialAd.loadAd();
    }

    /**
     * Looks views up in this fragment's inflated layout; getView() is null before onCreateView and
     * after the view is destroyed, so callers must run in between.
     */
    private View findView(@IdRes int viewId) {
        return getView().findViewById(viewId);
    }

    /**
     * Bind listener for all controls
     */
    private void bindClickListeners() {
        findView(R.id.enable_btn).setOnClickListener(this);
        findView(R.id.slide_btn).setOnClickListener(this);
        findView(R.id.chpicture_btn).setOnClickListener(this);
        findView(R.id.chwall_btn).setOnClickListener(this);
        findView(R.id.change_btn).setOnClickListener(this);
        findView(R.id.style_btn).setOnClickListener(this);
        findView(R.id.ad_box).setOnClickListener(this);
        // Besides wiring listeners, this caches soundIcon, airForceBanner and enableSwitch, which
        // onResume, onClick and toggleLockScreen use, so it must run before any of them.
        soundIcon = (ImageView) findView(R.id.sound);
        soundIcon.setOnClickListener(this);
        findView(R.id.rate).setOnClickListener(this);
        findView(R.id.ad_air_force).setOnClickListener(this);
        airForceBanner = (RelativeLayout) findView(R.id.ad_air_force);
        enableSwitch = (SwitchCompat) findView(R.id.myswitch);
    }


    /**
     * Set up the {@link Toolbar}.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);

        // Assumes the host is an AppCompatActivity; the cast fails otherwise.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
    }


    /**
     * Assigned in bindClickListeners and read by toggleLockScreen, whose first step flips it.
     */
    private SwitchCompat enableSwitch;


    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //AD
    private FullAdHelper interstitialAd = null;

    /**
     * Does nothing until loadInterstitialAd has set the helper.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.showAd();
        }
    }

    /**
     * The switch is flipped first and its new state picks the branch: checked enables, unchecked
     * disables. It is called from the enable button once permissions are in place and again from
     * onActivityResult after the system permission screens.
     */
    public void toggleLockScreen() {
        enableSwitch.setChecked(!enableSwitch.isChecked());

        if (enableSwitch.isChecked()) {
            // With a stored passcode the lock is enabled and LockScreenService started at once,
            // and no passcode screen is shown.
            if (LockPrefs.getPasscode(context) != null) {
                LockPrefs.enableLock(context);
                Intent startIntent = new Intent(getActivity(), LockScreenService.class);
                context.startService(startIntent);

                return;
            }
            // No passcode yet, so a passcode screen matching the style is opened. Style 1 and any
            // value outside 0 to 5 fall to default and get ChangePasscodeBaseFragment, so fragment
            // is never null below. The lock is only enabled by the listener once a passcode is
            // set; if the user backs out, onResume resets the switch from LockPrefs.
            int style = LockPrefs.getStyle(context);
            PasscodeChangeBase fragment = null;
            switch (style) {
                case 0:
                    fragment = new ChangePasscodeKeypadFragment();
                    break;
                case 1:
                default:
                    fragment = new ChangePasscodeBaseFragment();
                    break;
                case 2:
                    fragment = new ChangePasscodeNumpadFragment();
                    break;
                case 3:
                    fragment = new ChangePasscodeCircleFragment();
                    break;
                case 4:
                    fragment = new ChangePasscodeLoveFragment();
                    break;
                case 5:
                    fragment = new ChangePasscodeVer2Fragment();
                    break;
            }

            fragment.setOnPasscodeSetListener(passcode -> startLockService(passcode));

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                // Slides the new screen into R.id.root and pushes the transaction onto the back
                // stack under the class's simple name, so Back returns here with the last two
                // animations.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(
                                R.anim.anim_slide_in_left,
                                R.anim.anim_slide_out_left,
                                R.anim.anim_slide_in_right,
                                R.anim.anim_slide_out_right)
                        .replace(R.id.root, fragment, null).addToBackStack(fragment.getClass().getSimpleName())
                        .commit();

            }
            return;
        } else {
            // With slide unlock off the service is stopped; with it on only the flag is cleared
            // and LockScreenService keeps running.
            if (!LockPrefs.isSlideUnlock(context)) {
                LockPrefs.disableLock(context);
                Intent stopIntent = new Intent(getActivity(), LockScreenService.class);
                context.stopService(stopIntent);
            } else {
                LockPrefs.disableLock(context);
            }
        }

    }

    /**
     * Passcode listener callback: a null passcode leaves the lock off; otherwise the lock is
     * enabled and the service started, as on toggleLockScreen's direct path.
     */
    private void startLockService(String passcode){
        if (passcode != null) {
            System.out.println("new PasscodePreference != null");
            LockPrefs.enableLock(context);
            Intent startIntent = new Intent(getActivity(), LockScreenService.class);
            context.startService(startIntent);
        }
    }

    @Override
    public void onClick(View v) {
        // Key feedback is played for every click before dispatch.
        settings.performKeyFeedback();

        switch (v.getId()) {
            case R.id.enable_btn:
                // The call-phone request is made on each tap, and its result decides at the end
                // whether toggling happens. On Android 6.0 and up, missing write-settings or
                // overlay access opens the matching system screen and returns early, write
                // settings checked first, so at most one screen opens per tap; onActivityResult
                // then carries on with the toggle.
                boolean hasCallPhonePermission = PermissionHelper.requestCallPhonePermission(getActivity(), this);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System
                        .canWrite(getContext())) {
                    requestWriteSettings();

                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
                    requestOverlayPermission();
                    return;
                }

                // Toggles only when call-phone permission was already held; the interstitial is
                // tried either way.
                if (hasCallPhonePermission) {
                    toggleLockScreen();
                }

                showInterstitialAd();
                break;
            case R.id.slide_btn:
                // Same gating as enable_btn, except overlay access is checked before write
                // settings, and success opens the slide preview screen instead of toggling.
                boolean hasCallPhonePermission1 = PermissionHelper.requestCallPhonePermission(getActivity(), this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
                    requestOverlayPermission();
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System
                        .canWrite(getContext())) {
                    requestWriteSettings();

                    return;
                }

                if (hasCallPhonePermission1) {
                    openScreenOffFragment();
                }

                showInterstitialAd();
                break;
            case R.id.chpicture_btn:
                // When the helper reports storage access already held the screen opens now;
                // otherwise onPermissionGranted opens it later, using the request code to decide
                // which screen.
                if (PermissionHelper.requestStoragePermissions(pictureStorageRequest, getActivity(), this)) {
                    openPictureFragment();
                }
                break;
            case R.id.chwall_btn:
                if (PermissionHelper.requestStoragePermissions(PermissionHelper.STORAGE_REQUEST_CODE, getActivity(), this)) {
                    openWallpaperFragment();
                }
                break;
            case R.id.change_btn:
                // Opens the passcode change screen for styles 0 to 5 with the same mapping as
                // toggleLockScreen, but without a passcode listener, so this path does not start
                // the service.
                PasscodeChangeBase fragment = null;
                switch (LockPrefs.getStyle(context)) {
                    case 0:
                        fragment = new ChangePasscodeKeypadFragment();
                        break;
                    case 1:
                        fragment = new ChangePasscodeBaseFragment();
                        break;
                    case 2:
                        fragment = new ChangePasscodeNumpadFragment();
                        break;
                    case 3:
                        fragment = new ChangePasscodeCircleFragment();
                        break;
                    case 4:
                        fragment = new ChangePasscodeLoveFragment();
                        break;
                    case 5:
                        fragment = new ChangePasscodeVer2Fragment();
                        break;
                }
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.anim_slide_in_left,
                                    R.anim.anim_slide_out_left,
                                    R.anim.anim_slide_in_right,
                                    R.anim.anim_slide_out_right)
                            .replace(R.id.root, fragment, null).addToBackStack(fragment.getClass().getSimpleName())
                            .commit();
                    showInterstitialAd();
                }
                break;

            case R.id.sound:
                // The icon is set to the state after the flip, then both the stored preference and
                // the static ConfigHelper.soundEnabled are updated so the two copies agree.
                // Example: with soundOn true, the off icon is shown and false is stored.
                boolean soundOn = LockPrefs.isSoundOn(context);
                if (soundOn) {
                    soundIcon.setImageResource(R.drawable.ic_notifications_off_black_24dp);
                } else {
                    soundIcon.setImageResource(R.drawable.ic_notifications_active_black_24dp);
                }

                LockPrefs.setSoundOn(!soundOn, context);
                ConfigHelper.soundEnabled = !soundOn;
                break;
            case R.id.style_btn:
                // After Back from the style picker, onResume refreshes the subtitle and the
                // change-picture state.
                FragmentManager fragmentManager1 = getFragmentManager();
                if (fragmentManager1 != null) {
                    fragmentManager1.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.anim_slide_in_left,
                                    R.anim.anim_slide_out_left,
                                    R.anim.anim_slide_in_right,
                                    R.anim.anim_slide_out_right)
                            .replace(R.id.root, new StyleModeFragment(), null)
                            .addToBackStack(StyleModeFragment.class.getSimpleName())
                            .commit();
                    showInterstitialAd();
                }
                break;
            case R.id.rate:
                CallRecorderInstaller.openAppInMarket(context);
                break;
            case R.id.ad_air_force:
                // If the app is missing its Play Store page opens; if installed, the ad is shown
                // only when the current millisecond count is even, about half the taps.
                if (!AppUtils.isAppInstalled("com.bsoftstudio.airforce", context)) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.bsoftstudio.airforce"));
                    startActivity(marketIntent);
                } else {
                    if ((System.currentTimeMillis() % 2 == 0)) {
                        showInterstitialAd();
                    }
                }
                break;
            case R.id.ad_box:
                AppUtils.showAdBox(getFragmentManager());
                showInterstitialAd();
                break;
            default:
                break;
        }
    }

    /**
     * Used by the picture button and by onPermissionGranted; the ad is tried only when a fragment
     * manager exists and the transaction was committed.
     */
    private void openPictureFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_out_left,
                            R.anim.anim_slide_in_right,
                            R.anim.anim_slide_out_right)
                    .replace(R.id.root, new ChangePictureFragment(), null).addToBackStack(ChangePictureFragment.class.getSimpleName())
                    .commit();

            showInterstitialAd();
        }
    }

    /**
     * Same transaction pattern as openPictureFragment, reached from chwall_btn or from a grant
     * with PermissionHelper.STORAGE_REQUEST_CODE.
     */
    private void openWallpaperFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_out_left,
                            R.anim.anim_slide_in_right,
                            R.anim.anim_slide_out_right)
                    .replace(R.id.root, new WallpaperFragment(), null).addToBackStack(WallpaperFragment.class.getSimpleName())
                    .commit();

            showInterstitialAd();
        }
    }


    /**
     * Request code for the write-settings screen, distinct from overlayPermissionRequest so
     * onActivityResult can tell the two returns apart.
     */
    private int writeSettingsRequest = 1002;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the overlay screen's result, write-settings access is checked again before
        // toggling, since enabling the lock also needs it.
        if (requestCode == overlayPermissionRequest && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getContext())) {
                requestWriteSettings();
            } else {
                toggleLockScreen();
            }
        }

        // A write-settings result toggles directly without re-checking overlay access. Results
        // other than RESULT_OK are ignored.
        if (requestCode == writeSettingsRequest && resultCode == Activity.RESULT_OK) {
            toggleLockScreen();
        }
    }

    /**
     * Opens the screen whose storage request was granted; other requests are not acted on.
     */
    @Override
    public void onPermissionGranted(int request) {
        if (request == PermissionHelper.STORAGE_REQUEST_CODE) {
            openWallpaperFragment();
        } else if (request == pictureStorageRequest) {
            openPictureFragment();
        }
    }


    /**
     * Re-checks the version and the grant, so a call on older Android or with access already given
     * does nothing; the package URI opens this app's own entry in the overlay settings.
     */
    private void requestOverlayPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getActivity().getPackageName()));
            startActivityForResult(intent, overlayPermissionRequest);
        }
    }

    /**
     * Same pattern for the write-settings screen, answered under writeSettingsRequest.
     */
    private void requestWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            startActivityForResult(intent, writeSettingsRequest);
        }

    }


    /**
     * Reached from the slide button once permissions are in place; the ad is tried only on even
     * milliseconds, roughly half the time.
     */
    private void openScreenOffFragment() {
        FingerPreviewFragment fragment = new FingerPreviewFragment();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(
                            R.anim.anim_slide_in_left,
                            R.anim.anim_slide_out_left,
                            R.anim.anim_slide_in_right,
                            R.anim.anim_slide_out_right)
                    .replace(R.id.root, fragment, null)
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();

            if ((System.currentTimeMillis() % 2 == 0)) {
                showInterstitialAd();
            }
        }
    }

}
