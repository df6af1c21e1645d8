/*
 * Shows a dialog suggesting one of two recorder apps, and its install button opens the chosen
 * app's store page through AppStoreLauncher. showInstallDialog returns without showing anything
 * when either package is already installed or when the current millisecond clock is odd. It then
 * reads the clock's parity again to choose which app to promote. isPackageInstalled supplies the
 * presence test.
 */
package idev.lockscreen.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.idev.app.security.lockscreen.R;

public class CallRecorderInstaller {
    private static final String PACKAGE_AUTO_RECORDER =
            "com.tool.auto.recorder_apps.callrecorder";
    private static final String PACKAGE_MUSIC_RECORDER =
            "com.recorder.music.callrecorder";


    public static void showInstallDialog(final Context context) {
        if (context == null) return;
        // An odd clock value makes hide true, so about half of the calls show nothing whatever is
        // installed.
        boolean hide = (System.currentTimeMillis() % 2) != 0;
        if (isPackageInstalled(PACKAGE_MUSIC_RECORDER, context.getPackageManager()) || hide) {
            return;
        }
        if (isPackageInstalled(PACKAGE_AUTO_RECORDER, context.getPackageManager()) || hide) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.dialog_call_recorder, null);

        // change icon to new app
        boolean installAuto = System.currentTimeMillis() % 2 == 0;
        // When installAuto holds, the icon is swapped and the install button later opens the first
        // package's page. Otherwise the layout's own icon stays and the second package is used.
        if (installAuto) {
            ImageView appIcon = dialogLayout.findViewById(R.id.app_icon);
            appIcon.setImageResource(R.drawable.call_recorder_v2);
        }

        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setView(dialogLayout)
                .setPositiveButton(R.string.dialog_btn_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (installAuto) {
                            AppStoreLauncher.openStorePage(context, PACKAGE_AUTO_RECORDER);
                        } else {
                            AppStoreLauncher.openStorePage(context, PACKAGE_MUSIC_RECORDER);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

    }


    /**
     * Presence is judged by whether the package manager can return package info; a name-not-found
     * exception means the package is absent.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page for the running app's own package name.
     */
    public static void openAppInMarket(Context context) {
        AppStoreLauncher.openStorePage(context, context.getPackageName());
    }
}
