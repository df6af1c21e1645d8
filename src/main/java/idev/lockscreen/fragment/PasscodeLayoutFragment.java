/*
 * Shows the shared passcode layout driven by a ButtonKeyPadStyle controller, which
 * createController builds around the inflated root view. onViewCreated creates it and sets it
 * locked, and onDestroy clears its wallpaper. It uses the same layout as StandardPasscodeFragment
 * and differs only in the controller class.
 */
package idev.lockscreen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.BaseLockView;
import idev.lockscreen.control.passcode.ButtonKeyPadStyle;

public class PasscodeLayoutFragment extends BaseControlFragment {

    BaseLockView controller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.core_passcode_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The field is typed BaseLockView with no cast, so createController may return any lock
        // view.
        controller = createController();
        controller.setLocked(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.clearWallpaper();
    }

    @Override
    protected BaseLockView createController() {
        return new ButtonKeyPadStyle(getView());
    }

}
