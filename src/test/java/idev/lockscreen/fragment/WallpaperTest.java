/*
 * Robolectric tests for the wallpaper screen reached from MainActivity's change-wallpaper button.
 * They cover the grid of bundled wallpapers and setting an image picked from a chooser. The
 * ViewToast shadow gives toasts made from resource ids a view for every test in this class.
 * waitFor polls conditions that become true only after loading or saving has finished. waitFor,
 * hasBitmap and the static pick are also used by KeyPictureTest.
 */
package idev.lockscreen.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.idev.app.security.lockscreen.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import idev.lockscreen.activity.MainActivity;
import idev.lockscreen.control.LockPrefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperTest.ViewToast.class)
public class WallpaperTest {
    /** Robolectric's toasts have no view; on a device an app targeting SDK 28 gets one. */
    @Implements(Toast.class)
    public static class ViewToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            // Builds the toast through ShadowToast's text overload, so its text stays readable
            // through ShadowToast. A TextView is then attached as its view.
            Toast toast = ShadowToast.makeText(context, context.getString(resId), duration);
            toast.setView(new TextView(context));
            return toast;
        }
    }

    private MainActivity activity;

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before sleeping, so a condition that is already true returns at
        // once. Otherwise it makes up to 250 rounds of a 20 ms sleep, which lets other threads
        // run, and a main-looper idle, which runs what they posted. That is about 5 s in all
        // before the final assertion fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean hasBitmap(ImageView image) {
        // False both for a missing drawable and for a drawable that is not a bitmap, such as a
        // placeholder.
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    @Before
    public void openWallpapers() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LockPrefs.setStyle(1, RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Like KeyPictureTest's setup, the tap only queues the fragment change, which the next
        // line runs.
        activity.findViewById(R.id.chwall_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof WallpaperFragment);
    }

    /**
     * A successful change stores the wallpaper, shows the success toast and leaves the screen on
     * BasicPasscodeFragment with its wallpaper view loaded.
     */
    private void assertChangedTo(String wallpaper) {
        assertEquals(wallpaper, LockPrefs.getWallpaper(activity));
        assertEquals(activity.getString(R.string.change_wall_success), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof BasicPasscodeFragment);
        assertTrue(hasBitmap(shown().getView().findViewById(R.id.wallpaper)));
    }

    @Test
    public void gridShowsBundledWallpapersAndTapSetsOne() throws Exception {
        RecyclerView grid = activity.findViewById(R.id.bg_spinner);
        // Waits until the grid has laid out more than one cell.
        waitFor(() -> grid.getChildCount() > 1);
        assertEquals(22, grid.getAdapter().getItemCount());
        ImageView first = (ImageView) ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        waitFor(() -> hasBitmap(first));
        // The first cell's image must be held in Universal Image Loader's memory cache under its
        // assets URI.
        assertFalse(MemoryCacheUtils.findCachedBitmapsForImageUri("assets://wallpaper/s1.jpg",
                ImageLoader.getInstance().getMemoryCache()).isEmpty());

        // The second cell maps to s2.jpg.
        grid.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertChangedTo("assets://wallpaper/s2.jpg");
    }

    /** Answers the image chooser that the app has just started with this file. */
    static void pick(Activity activity, File image) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The file does not have to exist, because only its Uri is returned. The
        // unreadable-picture case depends on this.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    private void pick(File image) {
        // The fab starts the chooser, which pick answers.
        activity.findViewById(R.id.fab).performClick();
        pick(activity, image);
    }

    @Test
    public void ownImageIsSavedAsBackupAndSet() throws Exception {
        File backup = new File(activity.getFilesDir(), "backup");
        backup.mkdirs();
        File inUse = new File(backup, "wallpaper1.jpg");
        inUse.createNewFile();
        // A wallpaper is stored in the backup folder and set as current, so the test can check
        // that a failed pick keeps it.
        LockPrefs.setWallpaper(Uri.fromFile(inUse).toString(), activity);
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        // A real 60x100 red JPEG, so this pick can be decoded, unlike none.jpg, which is never
        // created.
        Bitmap bitmap = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // a picture that cannot be read only shows the error toast; its please-wait dialog closes on back
        File none = new File(activity.getCacheDir(), "none.jpg");
        pick(none);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        // Back closes the please-wait dialog, yet the error toast still arrives afterwards.
        wait.onBackPressed();
        assertFalse(wait.isShowing());
        String error = activity.getString(R.string.error_image);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof WallpaperFragment);
        // the wallpaper in use is kept
        assertTrue(inUse.exists());
        assertEquals(Uri.fromFile(inUse).toString(), LockPrefs.getWallpaper(activity));
        // the next failed pick shows its own dialog and closes it with the error
        int toasts = ShadowToast.shownToastCount();
        pick(none);
        Dialog nextWait = ShadowDialog.getLatestDialog();
        // Each pick makes its own dialog object, so the one that was closed by back is not reused.
        assertTrue(nextWait != wait && nextWait.isShowing());
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse(nextWait.isShowing());

        pick(picked);
        waitFor(() -> shown() instanceof BasicPasscodeFragment);
        File[] saved = backup.listFiles();
        // Exactly one wallpaperN.jpg remains after the save, so the earlier file is not kept
        // beside the new one.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("wallpaper\\d+\\.jpg") && saved[0].length() > 0);
        assertChangedTo("file://" + saved[0].getPath());
    }
}
