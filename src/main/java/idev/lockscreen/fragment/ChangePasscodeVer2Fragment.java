/*
 * Changes the passcode with a PassCodeView widget instead of a lock controller. Every key press
 * triggers the configured key feedback, and once the typed text reaches the inherited digitCount
 * it is handled as one entry for the current step. The steps are: check the stored passcode, take
 * a new one, confirm it, then save it to LockPrefs, pop the fragment and notify the listener once.
 * The saved wallpaper is drawn behind the view.
 */
package idev.lockscreen.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.idev.app.security.lockscreen.R;

import idev.lockscreen.util.ConfigHelper;
import idev.lockscreen.control.BaseLockView;
import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.passcode.PassCodeController;
import idev.lockscreen.util.AppStoreLauncher;

import in.arjsna.passcodeview.PassCodeView;

public class ChangePasscodeVer2Fragment extends PasscodeChangeBase {
    private ConfigHelper settings = null;
    private PassCodeView passCodeView;
    private TextView titleView;
    private ImageView wallpaperView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_passcode_layout_ver2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // settings must be assigned before any key press, since the key listener calls
        // performKeyFeedback on it.
        settings = ConfigHelper.getInstance(getActivity());
        titleView = (TextView) view.findViewById(R.id.title);
        passCodeView = (PassCodeView) view.findViewById(R.id.passcode_view);
        passCodeView.setOnKeypadPressListener(new PassCodeView.OnKeypadPressListener() {
            @Override
            public void onDigitPressed(char data) {

            }

            @Override
            public void onKeyPressed(char data) {
                // Every key press gives the key feedback.
                settings.performKeyFeedback();
            }
        });

        passCodeView.setOnTextChangeListener(new PassCodeView.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // With digitCount 4, typing 1, 12 and 123 does nothing, and 1234 is handled. After
                // a reset the text is empty again, so the next entry starts over.
                if (text.length() == digitCount) {
                    handleInput(text);
                }
            }
        });

        updateTitle();
        wallpaperView = (ImageView) view.findViewById(R.id.wallpaper);
        String wallpaper = LockPrefs.getWallpaper(getContext());
        // loadImageSync returns only after loading, so view creation waits for the wallpaper. A
        // null result leaves the image view empty.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(wallpaper, AppStoreLauncher.getImageOptions());
        wallpaperView.setImageBitmap(bitmap);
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
        switch (step) {
            case 1:
                //check entered passcode
                String passcode = LockPrefs.getPasscode(getActivity());
                // A missing stored passcode never equals the trimmed input, so it is treated as a
                // wrong entry.
                if (input.trim().equals(passcode)) {
                    setStep(2);
                } else {
                    // notify to user
                    AppStoreLauncher.signalError(getActivity());
                    AppStoreLauncher.showToast(getActivity(), R.string.error_old_passcode);
                    passCodeView.reset();
                }
                break;
            case 2:
                firstPasscode = input;
                setStep(3);
                break;

            case 3:
                if (input.trim().equals(firstPasscode)) {
                    LockPrefs.setPasscode(input, getActivity());
                    // The toast is shown first. popBackStack only queues the pop, so the listener
                    // call below still runs while the fragment is attached.
                    AppStoreLauncher.showToast(getActivity(), R.string.msg_change_passcode_successfully);
                    getFragmentManager().popBackStack();
                    if (listener != null) {
                        listener.onPasscodeChange(input);
                        listener = null;
                    }
                } else {
                    AppStoreLauncher.signalError(getActivity());
                    AppStoreLauncher.showToast(getActivity(), R.string.error_new_passcode_not_match);
                    // On a mismatch the first choice is dropped by returning to step 2, where the
                    // next entry overwrites firstPasscode.
                    setStep(2);
                }
                break;

        }
    }


    @Override
    protected void setStep(int step) {
        this.step = step;
        // Empties the widget so the next step's entry is counted from zero digits.
        passCodeView.reset();
        updateTitle();
    }

    @Override
    protected BaseLockView createController() {
        return new PassCodeController(getView());
    }


}
