/*
 * Hosts the classic passcode lock. It inflates the classic passcode layout, shows the date-time
 * block and the indicator, then has createController wrap the inflated root in a
 * PassCodeController that starts locked. onDestroy asks that controller to clear its wallpaper.
 */
package idev.lockscreen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.passcode.PassCodeController;
import idev.lockscreen.control.BaseLockView;

public class ClassicPasscodeFragment extends BaseControlFragment {
    PassCodeController controller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.core_passcode_layout_classic, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getView().findViewById(R.id.datetime_layout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.idicator).setVisibility(View.VISIBLE);
        // The cast holds only because createController below returns a PassCodeController.
        // Changing that return type without changing this field breaks it at runtime.
        controller = (PassCodeController) createController();
        controller.setLocked(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.clearWallpaper();
    }

    @Override
    protected BaseLockView createController() {
        return new PassCodeController(getView());
    }
}
