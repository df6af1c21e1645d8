/*
 * Hosts the home screen in R.id.root and ties leaving it to ads. onCreate builds a native ad whose
 * close callback finishes the activity, starts loading a full-screen interstitial, and adds
 * HomeFragment only on first creation. onBackPressed lets the normal back handling run for any
 * other fragment; from HomeFragment it tries the native ad and exits at once when that ad can't
 * show.
 */
package idev.lockscreen.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.bsoft.core.AdClosedListener;
import com.bsoft.core.InterstitialAd;
import com.bsoft.core.NativeAd;
import com.idev.app.security.lockscreen.R;

import idev.lockscreen.fragment.HomeFragment;
import idev.lockscreen.util.PermissionHelper;

public class MainActivity extends AppCompatActivity implements PermissionHelper.PermissionCallback {

    private static final String TAG = "MainActivity";

    private NativeAd nativeAd;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The native ad is built here but shown only from onBackPressed, and its close callback
        // finishes the activity, so dismissing it is how the user leaves.
        nativeAd = new NativeAd.Builder(this, getString(R.string.ad_native_advanced_id),
                new AdClosedListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                })
                .setAutoShow(false)
                .setDebug(false)
                .build();

        loadInterstitial();

        // On recreation the fragment manager restores HomeFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root, new HomeFragment())
                    .commit();
        }
    }

    private void loadInterstitial() {
        interstitialAd = InterstitialAd.with(getApplicationContext())
                .setDebug(false)
                .setAdUnitId(getString(R.string.full_ad_id));
        interstitialAd.load();

    }

    @Override
    public void onBackPressed() {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);

        Log.d(TAG, "onBackPress: " + fragment);

        if (fragment == null || !(fragment instanceof HomeFragment)) {
            super.onBackPressed();
        } else {
            // The interstitial is shown only when nativeAd.show() returns true. When the native ad
            // can't show, back ends the activity, as closing the ad would.
            if (!nativeAd.show()) {
                finish();
            } else if (interstitialAd != null) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
    }
}
