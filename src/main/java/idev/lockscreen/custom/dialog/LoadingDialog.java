package idev.lockscreen.custom.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner dialog with a message that the user cannot cancel; the caller shows and dismisses it.
 */
public class LoadingDialog {

    public static ProgressDialog create(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
