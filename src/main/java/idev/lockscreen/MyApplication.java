package idev.lockscreen;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.c.a.a.b.a.h;
import com.c.a.b.a.g;
import com.c.a.b.d_2;
import com.c.a.b.e_2;

import idev.lockscreen.control.LockPrefs;
import idev.lockscreen.control.LockScreenService;
import idev.lockscreen.util.AppStoreLauncher;

import java.io.File;

public class MyApplication extends Application {

    private void initImageLoader() {
        e_2.a_2 config = new e_2.a_2(this);
        config.b(3).a().a(new h()).b(new com.c.a.a.a.b.c_2())
                .a(6).f(50 * 1024 * 1024).a(g.LIFO)
                .a(AppStoreLauncher.getDefaultOptions()).b();
        d_2.a().a(config.c());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader();
        if (LockPrefs.isLockEnabled(this) || LockPrefs.isServiceRequired(this)) {
            // From Android O a background app must use startForegroundService, and the service
            // must then call startForeground promptly or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(this, LockScreenService.class);
                getApplicationContext().startForegroundService(intent);
            } else {
                startService(new Intent(this, LockScreenService.class));
            }
        }

        // The flag is cleared only after deletion, so an interrupted launch retries it next start.
        if (LockPrefs.isClearPhotosPending(this)) {
            deleteCachedPhotos();
            LockPrefs.setClearPhotosPending(false, this);
        }
    }

    private void deleteCachedPhotos() {
        // Only p0.jpg to p8.jpg in the files directory are removed; directories with those names
        // are skipped.
        for (int i = 0; i < 9; ++i) {
            File file = new File(getFilesDir(), "p" + i + ".jpg");
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }
}
