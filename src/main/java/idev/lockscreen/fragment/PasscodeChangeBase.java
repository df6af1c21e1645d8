package idev.lockscreen.fragment;

import android.os.Bundle;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.LockPrefs;

/**
 * Base of the passcode setup and change flows: step 1 checks the old passcode, 2 takes the new one
 * and 3 repeats it.
 */
public abstract class PasscodeChangeBase extends BaseControlFragment {

    public interface OnPasscodeChangeListener {
        void onPasscodeChange(String passcode);
    }

    protected int step;
    protected int digitCount;
    protected String firstPasscode;
    protected OnPasscodeChangeListener listener;

    public void setOnPasscodeSetListener(OnPasscodeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        digitCount = getResources().getInteger(R.integer.max_passcode_length);
        // With no saved passcode there is nothing to check, so setup starts at the new passcode.
        step = LockPrefs.getPasscode(getActivity()) != null ? 1 : 2;
    }

    protected abstract void setStep(int step);
}
