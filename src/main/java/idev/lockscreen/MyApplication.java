/*
 * Prepares process-wide state when the app starts. It configures the Universal Image Loader
 * singleton and starts LockScreenService when either lock preference is on. It also deletes the
 * cached photo files once when the cleanup flag is set, then clears that flag. The image loader is
 * initialised first, before anything else in onCreate runs.
 */
package idev.lockscreen;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.LockScreenService;
import idev.lockscreen.util.AppStoreLauncher;

import java.io.File;

public class MyApplication extends Application {

    /**
     * The singleton must be initialised before any image display call. The disk cache holds 50 *
     * 1024 * 1024 = 52,428,800 bytes, and LIFO loads the most recently queued request first.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        config.threadPriority(3).denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .threadPoolSize(6).diskCacheSize(50 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(AppStoreLauncher.getDefaultOptions()).writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader();
        if (LockPrefs.isLockEnabled(this) || LockPrefs.isSlideUnlock(this)) {
            // Android 8.0 (API 26) and later restrict starting background services, so the
            // foreground variant is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(this, LockScreenService.class);
                getApplicationContext().startForegroundService(intent);
            } else {
                startService(new Intent(this, LockScreenService.class));
            }
        }

        // Clearing the flag after deleting means cleanup happens only on the first start after it
        // was set.
        if (LockPrefs.isCleanupEnabled(this)) {
            deleteCachedPhotos();
            LockPrefs.setCleanupEnabled(false, this);
        }
    }

    private void deleteCachedPhotos() {
        // Only p0.jpg through p8.jpg in internal storage are checked, and the isFile test skips a
        // directory that has one of those names.
        for (int i = 0; i < 9; ++i) {
            File file = new File(getFilesDir(), "p" + i + ".jpg");
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }
}
