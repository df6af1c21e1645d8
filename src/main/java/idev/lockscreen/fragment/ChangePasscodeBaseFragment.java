/*
 * Drives a three-step passcode change on a keypad: confirm the stored passcode, enter a new one,
 * then repeat it. Every passcode the controller reports through onPasscodeChanged goes to
 * handleInput, which acts on the inherited step field. setStep is the only place here that changes
 * step, and it also empties the keypad and retitles the screen. A confirmed match is saved to
 * LockPrefs, the fragment is popped and the inherited listener is told.
 */
package idev.lockscreen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.BaseLockView;
import idev.lockscreen.control.BaseLockView.PasscodeListener;
import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.basic.KeyPadController;
import idev.lockscreen.util.AppStoreLauncher;

public class ChangePasscodeBaseFragment extends PasscodeChangeBase {


    private static final long DELAY_MS = 200;

    private TextView titleView;
    private StringBuilder inputBuffer = new StringBuilder();
    private KeyPadController controller;


    public ChangePasscodeBaseFragment() {
        super();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_passcode_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.title);
        // createController uses getView(), which is only set once onCreateView has returned, so
        // the controller cannot be built any earlier. Subclasses may return another controller,
        // but it must be a KeyPadController for this cast.
        controller = (KeyPadController) createController();
        controller.setListener(new PasscodeListener() {


            @Override
            public void onKeyPressed(int key) {

            }

            @Override
            public void onPasscodeChanged(String passcode) {
                handleInput(passcode);
            }

            @Override
            public void onPasscodeEntered(String passcode) {

            }

            @Override
            public void onPasscodeWrong(String wrongPasscode) {

            }

        });

        updateTitle();
    }


    @Override
    protected void setStep(int step) {
        this.step = step;
        controller.reset();
        updateTitle();
    }


    /**
     * Example with stored passcode 1234: entering 1234 at step 1 moves to step 2. Entering 5678 at
     * step 2 is kept as firstPasscode and moves to step 3. Entering 5679 at step 3 does not match,
     * so the user goes back to step 2 to choose again. A step value outside 1 to 3 does nothing.
     */
    private void handleInput(String input) {
        inputBuffer = new StringBuilder();
        switch (step) {
            case 1:
                //check entered passcode
                String passcode = LockPrefs.getPasscode(getActivity());
                // Only the entered value is trimmed. If no passcode is stored, equals(null) is
                // false, so this falls to the error branch.
                if (input.trim().equals(passcode)) {
                    setStep(2);
                } else {
                    // notify to user
                    AppStoreLauncher.signalError(getActivity());
                    AppStoreLauncher.showToast(getActivity(), R.string.error_old_passcode);
                    controller.reset();
                }
                break;
            case 2:
                firstPasscode = input;
                setStep(3);
                break;

            case 3:
                if (input.trim().equals(firstPasscode)) {
                    LockPrefs.setPasscode(input, getActivity());
                    // popBackStack only queues the pop, so getActivity() still returns the host
                    // for the listener call and the toast below.
                    getFragmentManager().popBackStack();
                    if (listener != null) {
                        listener.onPasscodeChange(input);
                        listener = null;
                    }
                    AppStoreLauncher.showToast(getActivity(), R.string.msg_change_passcode_successfully);
                } else {
                    AppStoreLauncher.signalError(getActivity());
                    AppStoreLauncher.showToast(getActivity(), R.string.error_new_passcode_not_match);
                    setStep(2);
                }
                break;

        }
    }

    private void updateTitle() {
        switch (step) {
            case 1:
                titleView.setText(R.string.old_pass);
                break;
            case 2:
                titleView.setText(R.string.new_pass);
                break;
            case 3:
                titleView.setText(R.string.re_pass);
                break;
        }

    }

    @Override
    protected BaseLockView createController() {
        Log.e("base", "corepicture");
        return new KeyPadController(getView());
    }
}
