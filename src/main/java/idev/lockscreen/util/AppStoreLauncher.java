package idev.lockscreen.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shared helpers: image loader options, lock window flags, error vibration, toasts, bitmap saving,
 * screen size, directory cleanup and the store page of a package.
 */
public class AppStoreLauncher {
    private static final String TAG = "AppStoreLauncher";
    private static final long ERROR_VIBRATION_MS = 200;

    /**
     * Images come from the app's assets and files only, so they are kept in memory but not copied
     * to the disk cache.
     */
    private static final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();

    public static DisplayImageOptions getDefaultOptions() {
        return imageOptions;
    }

    public static DisplayImageOptions getImageOptions() {
        return imageOptions;
    }

    public static DisplayImageOptions getDisplayOptions() {
        return imageOptions;
    }

    public static DisplayImageOptions getLoadOptions() {
        return imageOptions;
    }

    /**
     * Flags of a full-screen lock window shown over the keyguard. The system keyguard is dismissed
     * only when it is not secure, so a secure one never asks for its credential over the lock.
     */
    public static int getWindowFlags(Context context) {
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
            flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        }
        return flags;
    }

    public static void signalError(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(ERROR_VIBRATION_MS);
        }
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the bitmap as JPEG on a background thread, then runs done on the main thread. done is
     * not run when the write fails, so callers only ever point at a written file. The file's old
     * copy is dropped from the image loader's memory cache, so the next load reads the new one.
     */
    public static void saveBitmap(final Bitmap bitmap, final int quality, final String path, final Runnable done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream out = null;
                try {
                    out = new FileOutputStream(path);
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                        Log.e(TAG, "could not encode " + path);
                        return;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "could not write " + path, e);
                    return;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        if (imageLoader.isInited()) {
                            MemoryCacheUtils.removeFromCache(Uri.fromFile(new File(path)).toString(), imageLoader.getMemoryCache());
                        }
                        if (done != null) {
                            done.run();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns {width, height} of the activity's display in pixels.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Deletes the files directly in the directory; subdirectories are left.
     */
    public static void clearDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    public static void openStorePage(Context context, String packageName) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NO_HISTORY keeps the store page off the back stack. NEW_DOCUMENT with MULTIPLE_TASK
        // opens it in its own task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
