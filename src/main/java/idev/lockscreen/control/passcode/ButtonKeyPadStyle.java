/*
 * Keypad controller whose keys show fixed drawable resources instead of masked images, keeping all
 * of KeyPadController's input handling. The inherited setup calls styleKeyPad for keys 0 to 9.
 * This override gives each key a state list that swaps to a pressed image while touched.
 */
package idev.lockscreen.control.passcode;

import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.basic.KeyPadController;
import idev.lockscreen.custom.KeyPadView;
import idev.lockscreen.util.AppStoreLauncher;

public class ButtonKeyPadStyle extends KeyPadController {

    public ButtonKeyPadStyle(View rootView) {
        super(rootView);
    }

    public ButtonKeyPadStyle(View rootView, boolean shouldInitialize) {
        super(rootView, shouldInitialize);
    }

    @Override
    protected void styleKeyPad(KeyPadView padButton, int num) {
        padButton.setClickable(true);
        padButton.setEnableFunction(false);

        // pick normal and pressed drawables by key number
        int imageResNormal = rootView.getContext().getResources().getIdentifier("btn" + num + "_normal", "drawable", rootView.getContext().getPackageName());
        int imageResPressed = rootView.getContext().getResources().getIdentifier("btn" + num + "_press", "drawable", rootView.getContext().getPackageName());

        StateListDrawable drawable = new StateListDrawable();
        // Pressed goes first because a StateListDrawable uses the first matching entry, and the
        // empty state set matches every state.
        drawable.addState(new int []{android.R.attr.state_pressed}, rootView.getResources().getDrawable(imageResPressed));
        drawable.addState(new int []{}, rootView.getResources().getDrawable(imageResNormal));

        padButton.setImageDrawable(drawable);
        padButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // Decodes the stored wallpaper synchronously on the calling thread into the inherited
        // wallpaper view.
        String currentWallpaper = LockPrefs.getWallpaper(rootView.getContext());
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(currentWallpaper, AppStoreLauncher.getDisplayOptions());
        wallpaper.setImageBitmap(bitmap);
    }
}
