/*
 * Requests runtime permissions through the Dexter library and reports success through a
 * PermissionCallback keyed by request code. The storage and call-phone helpers both go through
 * requestPermissions. It returns true at once when every permission is already granted, and
 * otherwise starts an asynchronous request and returns false. In that case the callback fires
 * later only if all permissions are granted. A denial shows PermissionDeniedDialog, and a request
 * error shows a toast.
 */
package idev.lockscreen.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.bsoft.core.PermissionDeniedDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PermissionHelper {
    public static final int STORAGE_REQUEST_CODE = 10;
    public static final int CALL_PHONE_REQUEST_CODE = 15;
    /**
     * Passed to PermissionDeniedDialog.show as its duration argument.
     */
    private static final int DIALOG_DURATION = 1000;

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);
    }

    /**
     * The request code is handed back unchanged to the callback so the caller can tell which
     * request finished.
     */
    public static boolean requestStoragePermissions(int requestCode, Activity activity, PermissionCallback callback) {
        return requestPermissions(requestCode, activity, callback,
                false, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean requestCallPhonePermission(Activity activity, PermissionCallback callback) {
        return requestPermissions(CALL_PHONE_REQUEST_CODE, activity, callback,
                false, Manifest.permission.CALL_PHONE);
    }

    /**
     * Stops at the first permission not granted to the caller or this process; with an empty list
     * it returns true.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A true result means the caller can proceed now and the callback is not invoked. A false
     * result means the caller must wait for onPermissionGranted, which is never called if the user
     * denies any permission.
     */
    public static boolean requestPermissions(final int requestCode,
                                             final Activity activity, final PermissionCallback callback,
                                             final boolean finishOnCancel,
                                             String... permissions) {
        Context context = activity.getApplicationContext();
        if (hasPermissions(context, permissions)) {
            return true;
        } else {
            Dexter.withActivity(activity)
                    .withPermissions(permissions)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                if (callback != null)
                                    callback.onPermissionGranted(requestCode);
                            } else {
                                PermissionDeniedDialog.show(activity, DIALOG_DURATION, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // finishOnCancel closes the activity when the denial
                                        // dialog's button is clicked; both helpers above pass
                                        // false.
                                        if (finishOnCancel) activity.finish();
                                    }
                                });
                            }
                        }


                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // The rationale step is skipped: the request continues straight to the
                            // system prompt without any explanation shown.
                            token.continuePermissionRequest();
                        }
                    })
                    .withErrorListener(error -> showPermissionError(activity, error))
                    .onSameThread()
                    .check();
        }
        return false;
    }

    /**
     * Shows the same short message whichever error Dexter reports.
     */
    private static void showPermissionError(Activity activity, DexterError error) {
        Toast.makeText(activity.getApplicationContext(), "Error occurred! " , Toast.LENGTH_SHORT).show();
    }
}
