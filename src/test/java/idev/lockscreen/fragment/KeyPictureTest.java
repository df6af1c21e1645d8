/*
 * Robolectric tests for the screen that puts a picture on each number key. Each test grants
 * storage permissions, sets style 1, builds MainActivity and taps its change-picture button to
 * reach ChangePictureFragment. Keys are found by their Integer tags, and their looks are checked
 * by drawing a key into an ARGB bitmap and sampling pixels. A pick goes through
 * WallpaperTest.pick, which answers the image chooser. The test then acts as uCrop: it writes the
 * output file itself and delivers the result, then polls the key's redraw with waitFor.
 */
package idev.lockscreen.fragment;

import static idev.lockscreen.fragment.WallpaperTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.idev.app.security.lockscreen.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import idev.lockscreen.StartApp;
import idev.lockscreen.activity.MainActivity;
import idev.lockscreen.control.LockPrefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyPictureTest {
    private MainActivity activity;
    /**
     * The fragment in R.id.root after the change-picture tap. The tests read its keys and their
     * drawables from its view.
     */
    private Fragment fragment;

    @Before
    public void openKeyPictures() {
        // Granted before the activity is built, so any permission check made during setup or on a
        // key press already finds them allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set before setup so the activity starts in style 1. The layout checks in the first test,
        // such as key 0 sitting under key 8, are for this style.
        LockPrefs.setStyle(1, RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.chpicture_btn).performClick();
        // The tap only queues the fragment change. Running the main looper lets it happen, or
        // findFragmentById would still return the previous fragment.
        ShadowLooper.idleMainLooper();
        fragment = activity.getSupportFragmentManager().findFragmentById(R.id.root);
        assertTrue(fragment instanceof ChangePictureFragment);
    }

    private View key(int digit) {
        // findViewWithTag compares with equals, so this matches only a key whose tag is the boxed
        // Integer digit. A String tag such as "5" would give null.
        return fragment.getView().findViewWithTag(digit);
    }

    /**
     * x and y are in the key's own coordinates and must lie within its width and height. Otherwise
     * getPixel throws.
     */
    private int pixel(int digit, int x, int y) {
        View key = key(digit);
        Bitmap shot = Bitmap.createBitmap(key.getWidth(), key.getHeight(), Bitmap.Config.ARGB_8888);
        key.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    private boolean isRed(int digit) {
        // above the digit, which the keys show once one is pressed
        int c = pixel(digit, key(digit).getWidth() / 2, key(digit).getHeight() / 5);
        // Accepts colours near the pure red that the test writes, for example (250, 10, 5). A
        // white or grey key fails the green and blue bounds.
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    private static Bitmap draw(Drawable drawable) {
        // The bitmap is sized from the right and bottom bounds, so it covers the drawable only
        // when its bounds start at 0,0. A zero right or bottom makes createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(drawable.getBounds().right, drawable.getBounds().bottom, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(shot));
        return shot;
    }

    /** Presses the key and picks an image; returns the started uCrop request. */
    private Intent pressAndPick(int digit) {
        key(digit).performClick();
        // The file is never written, because pick only hands over its Uri. The later check
        // confirms that the crop request reuses that same Uri as its input.
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        WallpaperTest.pick(activity, picked);
        // getNextStartedActivityForResult removes the request it returns. A later call therefore
        // sees only newer starts, which gives the null check after pressing key 7 its meaning.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(picked), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // Both aspect ratios must be 1, which is a square crop. The default of 0 makes a missing
        // extra fail.
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        return crop;
    }

    /** The horizontal centre of the key on the screen. */
    public static int centreX(View key) {
        int[] at = new int[2];
        key.getLocationOnScreen(at);
        // Left edge on screen plus half the width: a key at x=100 that is 80 wide gives 140.
        // Comparing centres checks that two keys share a column even if their widths differ.
        return at[0] + key.getWidth() / 2;
    }

    @Test
    public void croppedPictureIsSavedOnItsKeyAndResetRemovesIt() throws Exception {
        // delete is hidden here, and key 0 still stands under 8
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.del_btn).getVisibility());
        assertEquals(centreX(key(8)), centreX(key(0)));
        StartApp.savePicture(activity, "key-pictures.png");
        assertFalse(isRed(5));
        Intent crop = pressAndPick(5);
        // Key 7 is pressed while key 5's crop is still pending.
        key(7).performClick();
        assertNull("no second picker while one is pending", shadowOf(activity).getNextStartedActivityForResult());

        // The output Uri is the one the app chose. Writing a 300x300 red PNG there plays the part
        // of uCrop's finished crop.
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult sends the result to the activity with the request code that was used to
        // start this crop intent.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        File saved = new File(activity.getFilesDir(), "p5.jpg");
        // Polled, because the key turns red only after the saved picture has been applied.
        waitFor(() -> isRed(5));
        assertTrue(saved.length() > 0);
        // Key 4 stays unchanged, so the picture belongs to the pressed key alone.
        assertFalse(isRed(4));

        shadowOf(activity).clickMenuItem(R.id.action_reset);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reset menu item only opens a confirmation, so the picture is still on disk until the
        // positive button is pressed.
        assertTrue(saved.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the button before the file and the key are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(saved.exists());
        assertFalse(isRed(5));
    }

    @Test
    public void cropErrorShowsToastAndFreesTheKey() throws Exception {
        Intent crop = pressAndPick(3);
        // RESULT_ERROR is the crop library's failure code. The fragment must answer it with the
        // image error toast.
        shadowOf(activity).receiveResult(crop, UCrop.RESULT_ERROR, new Intent());
        assertEquals(activity.getString(R.string.error_image), ShadowToast.getTextOfLatestToast());
        // A second pressAndPick on the same key asserts a new crop start, which it only gets if
        // the failed crop released the key.
        crop = pressAndPick(3);

        // a cropped file that is no picture: the same message, and the key is free again
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write("no picture".getBytes());
        }
        // The latest toast text already equals the error from the first failure, so only a rise in
        // the toast count proves a new toast.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertTrue(ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.error_image), ShadowToast.getTextOfLatestToast());
        // Fails inside pressAndPick if key 3 stayed blocked after the unreadable file.
        pressAndPick(3);
    }

    @Test
    public void shapeChooserOpensOnEntryAndTapReshapesKeys() {
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        // The chooser that opens on entry is the last fragment added, so it is taken from the end
        // of the list.
        ChangePictureFragment.ShapeChooserDialog chooser =
                (ChangePictureFragment.ShapeChooserDialog) shown.get(shown.size() - 1);
        assertTrue(chooser.getDialog().isShowing());
        // A transparent pixel near the corner shows that the default mask clips the key's corners.
        assertEquals(0, Color.alpha(pixel(2, 3, 3)));
        // a key's shape is fitted afresh whenever its bounds change
        Drawable shape = ((ImageView) key(2)).getDrawable();
        Rect bounds = new Rect(shape.getBounds());
        Bitmap once = draw(shape);
        shape.setBounds(0, 0, bounds.right * 2, bounds.bottom * 2);
        // Grows the bounds and then restores them. The redraw must match the first drawing, which
        // proves the shape is refitted to the current bounds and not kept at the larger size.
        shape.setBounds(bounds);
        assertTrue(once.sameAs(draw(shape)));

        RecyclerView shapes = chooser.getView().findViewById(R.id.bg_spinner);
        // Position 1 has a view holder only if the RecyclerView laid it out. If it did not, this
        // line throws a NullPointerException.
        shapes.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The mask type is stored as soon as the tap happens. The looper is run afterwards so the
        // keys redraw.
        assertEquals(1, LockPrefs.getMaskType(activity));
        ShadowLooper.idleMainLooper();
        for (int digit = 0; digit <= 9; digit++) {
            // After the change every key is opaque at the same corner pixel, so the shape at
            // position 1 fills the corners.
            assertEquals(255, Color.alpha(pixel(digit, 3, 3)));
        }
    }
}
