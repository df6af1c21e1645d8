/*
 * Carries out the same check-old, enter-new, confirm-new passcode change as
 * ChangePasscodeBaseFragment, but on a CircleKeypadController in the circle layout. The controller
 * is built once the view exists, and every passcode it reports through onPasscodeChanged is passed
 * to handleInput, which acts on the inherited step. setStep moves between steps, clearing the
 * keypad and updating the title. When the repeated passcode matches, it is stored in LockPrefs,
 * the fragment is popped and the inherited listener, if any, receives it once.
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
import idev.lockscreen.control.keypad.CircleKeypadController;
import idev.lockscreen.util.AppStoreLauncher;

public class ChangePasscodeCircleFragment extends PasscodeChangeBase {


    private static final long DELAY_MS = 200;
    private StringBuilder inputBuffer = new StringBuilder();
    private TextView titleView;
    private CircleKeypadController controller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_passcode_circle_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.title);
        // getView() is only available from here on. A subclass may supply another controller, but
        // it has to be a CircleKeypadController for this cast.
        controller = (CircleKeypadController) createController();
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


    private void handleInput(String input) {
        inputBuffer = new StringBuilder();
        // Example with stored passcode 0000: entering 0000 at step 1 advances to step 2. Entering
        // 4321 becomes firstPasscode and step 3 follows. Entering 4321 again saves it; anything
        // else returns to step 2.
        switch (step) {
            case 1:
                //check entered passcode
                String passcode = LockPrefs.getPasscode(getActivity());
                // A missing stored passcode never equals the trimmed input, so it counts as a
                // wrong entry.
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
                    // popBackStack only queues the pop, so the listener call and the toast below
                    // still run with the activity attached.
                    getFragmentManager().popBackStack();
                    if (listener != null) {
                        listener.onPasscodeChange(input);
                        // Nulled so the listener hears about the change only once.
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

    @Override
    protected BaseLockView createController() {
        Log.e("base", "core");
        return new CircleKeypadController(getView());
    }

    @Override
    protected void setStep(int step) {
        this.step = step;
        // Each new step starts with an empty keypad.
        controller.reset();
        updateTitle();
        Log.e("check", "inonview");
    }
}
