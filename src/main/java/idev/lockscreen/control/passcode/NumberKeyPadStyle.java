/*
 * Keypad controller whose keys show per-digit drawable resources instead of masked images, keeping
 * KeyPadController's input handling. The inherited setup calls styleKeyPad for keys 0 to 9. This
 * override builds a state list per key, with one pressed image shared by every key.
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

public class NumberKeyPadStyle extends KeyPadController {

    public NumberKeyPadStyle(View rootView) {
        super(rootView);
    }

    public NumberKeyPadStyle(View rootView, boolean shouldInitialize) {
        super(rootView, shouldInitialize);
    }

    @Override
    protected void styleKeyPad(KeyPadView padButton, int num) {
        padButton.setClickable(true);
        padButton.setEnableFunction(false);

        // pick the key's drawable by number, with a shared pressed drawable
        int imageResNormal = rootView.getContext().getResources().getIdentifier("num" + num + "_bg", "drawable", rootView.getContext().getPackageName());
        int imageResPressed = rootView.getContext().getResources().getIdentifier("num_selected", "drawable", rootView.getContext().getPackageName());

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
