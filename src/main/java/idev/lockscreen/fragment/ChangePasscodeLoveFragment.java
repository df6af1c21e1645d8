/*
 * Runs ChangePasscodeCircleFragment's change flow in the love layout with a LoveController. The
 * parent casts that controller to CircleKeypadController, so LoveController must extend it.
 */
package idev.lockscreen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.BaseLockView;
import idev.lockscreen.control.keypad.LoveController;

public class ChangePasscodeLoveFragment extends ChangePasscodeCircleFragment {

    private LoveController loveController;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_passcode_love_layout, container, false);
    }


    @Override
    protected BaseLockView createController() {
        // Called from the parent's onViewCreated, when the inflated love layout is already
        // available through getView().
        return new LoveController(getView());
    }
}
