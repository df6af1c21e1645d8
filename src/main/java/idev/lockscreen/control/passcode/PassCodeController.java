/*
 * Lock view that takes digits from a PassCodeView widget rather than separate key views.
 * initInputViews attaches two listeners: each digit press goes to passcodeMatcher and each key
 * press triggers feedback. Each text change is checked, and once the text reaches
 * maxPasscodeLength it goes to the listener and handleInput. No indicator is built, and reset
 * delegates to the widget.
 */
package idev.lockscreen.control.passcode;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.BaseLockView;
import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.util.AppStoreLauncher;
import in.arjsna.passcodeview.PassCodeView;

public class PassCodeController extends BaseLockView {
    private PassCodeView passCodeView;

    public PassCodeController(View rootView) {
        super(rootView);
    }

    public PassCodeController(View rootView, boolean shouldInitialize) {
        super(rootView, shouldInitialize);
    }

    @Override
    protected void initInputViews() {
        passCodeView = (PassCodeView) rootView.findViewById(R.id.passcode_view);

        passCodeView.setOnTextChangeListener(new PassCodeView.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // Only a change whose text is exactly maxPasscodeLength long submits; shorter text
                // is ignored.
                if(text.length() == maxPasscodeLength) {
                    if(listener != null) {
                        listener.onPasscodeChanged(text);
                    }

                    handleInput(text);
                }
            }
        });

        passCodeView.setOnKeypadPressListener(new PassCodeView.OnKeypadPressListener() {
            @Override
            public void onDigitPressed(char value) {
                passcodeMatcher.accept(value);
                if(passcodeMatcher.isComplete()) {
                    if(listener != null) {
                        // Only completion is signalled here; the entered text is passed as null.
                        listener.onPasscodeEntered(null);
                    }
                }
            }

            @Override
            public void onKeyPressed(char value) {
                settings.performKeyFeedback();
            }
        });
    }

    @Override
    protected void initIndicator() {

    }

    @Override
    public void reset() {
        // passCodeView stays null until initInputViews runs, so a reset before then does nothing.
        if(passCodeView != null)
            passCodeView.reset();
    }

    @Override
    public void onResume() {
        String currentWallpaper = LockPrefs.getWallpaper(rootView.getContext());
        // Decodes the stored wallpaper synchronously on the calling thread into the inherited
        // wallpaper view.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(currentWallpaper, AppStoreLauncher.getDisplayOptions());
        wallpaper.setImageBitmap(bitmap);
    }

}
