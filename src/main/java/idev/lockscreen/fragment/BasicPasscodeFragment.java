/*
 * Shows the shared passcode layout with a KeyPadController built directly on the inflated root. It
 * does not use a createController factory. The controller is set locked once the view exists and
 * asked to clear its wallpaper when the fragment is destroyed.
 */
package idev.lockscreen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.BaseLockView;
import idev.lockscreen.control.basic.KeyPadController;

public class BasicPasscodeFragment extends BaseFragment {
    BaseLockView controller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.core_passcode_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This needs getView(), which is non-null only after onCreateView has returned.
        controller = new KeyPadController(getView());
        controller.setLocked(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.clearWallpaper();
    }
}
