/*
 * Reuses ChangePasscodeBaseFragment's passcode-change flow with ButtonKeyPadStyle keys. The base
 * class casts createController's result to KeyPadController, so ButtonKeyPadStyle has to be one.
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

public class ChangePasscodeKeypadFragment extends ChangePasscodeBaseFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_passcode_layout, container, false);
    }

    @Override
    protected BaseLockView createController() {
        // Called from the base onViewCreated, so getView() is already set.
        return new ButtonKeyPadStyle(getView());
    }
}
