/*
 * Reuses the whole circle key pad and only swaps the key art that getKeyDrawable supplies.
 */
package idev.lockscreen.control.keypad;

import android.view.View;

import com.idev.app.security.lockscreen.R;

/**
 * Circle key pad whose keys are hearts.
 */
public class LoveController extends CircleKeypadController {

    public LoveController(View rootView) {
        super(rootView);
    }

    /**
     * This runs from the base constructor, so it returns a constant and reads no field.
     */
    @Override
    protected int getKeyDrawable() {
        return R.drawable.key_love;
    }
}
