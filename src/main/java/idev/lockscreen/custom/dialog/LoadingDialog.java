package idev.lockscreen.custom.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner dialog with a message, which back cancels; the caller shows and dismisses it.
 */
public class LoadingDialog {

    public static ProgressDialog create(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        return dialog;
    }
}
