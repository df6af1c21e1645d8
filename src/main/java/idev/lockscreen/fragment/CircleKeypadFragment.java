/*
 * Hosts the circle keypad lock. It inflates the circle keypad layout, reveals the date-time block
 * and the indicator, then has createController wrap the inflated root in a CircleKeypadController
 * that starts locked. onDestroy asks that controller to clear its wallpaper.
 */
package idev.lockscreen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.BaseLockView;
import idev.lockscreen.control.keypad.CircleKeypadController;

public class CircleKeypadFragment extends BaseControlFragment {
    CircleKeypadController controller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.core_circle_keypad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getView().findViewById(R.id.datetime_layout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.idicator).setVisibility(View.VISIBLE);
        // The cast holds only because createController below returns a CircleKeypadController. It
        // runs after onCreateView, so getView() inside createController is non-null.
        controller = (CircleKeypadController) createController();
        controller.setLocked(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.clearWallpaper();
    }

    @Override
    protected BaseLockView createController() {
        return new CircleKeypadController(getView());
    }

}
