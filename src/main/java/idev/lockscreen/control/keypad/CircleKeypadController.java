package idev.lockscreen.control.keypad;

import android.view.View;
import android.widget.ImageView;

import com.idev.app.security.lockscreen.R;

import idev.lockscreen.control.basic.KeyPadController;
import idev.lockscreen.custom.KeyPadView;

/**
 * Key pad whose keys are rings with their digit drawn over them.
 */
public class CircleKeypadController extends KeyPadController {

    public CircleKeypadController(View rootView) {
        super(rootView);
    }

    /**
     * The key art, pressed state included. Runs from the base constructor, before subclass fields
     * are set, so overrides return a constant.
     */
    protected int getKeyDrawable() {
        return R.drawable.key_circle;
    }

    @Override
    protected void styleKeyPad(KeyPadView padButton, int num) {
        padButton.setClickable(true);
        padButton.setEnableFunction(true);
        padButton.setShowNumber(true);
        padButton.setImageResource(getKeyDrawable());
        padButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
