// Stand-in for the maker's ad library's permission-denied notice: a plain dialog whose button
// (the only way to close it) calls the given listener. The duration is accepted and not used.
package com.bsoft.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class PermissionDeniedDialog {
    public static void show(Activity activity, int duration, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Permission denied")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
