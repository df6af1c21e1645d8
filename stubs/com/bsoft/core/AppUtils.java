// Stand-in for the maker's ad library: the package check is real; the ad box is a plain dialog
// saying no ad is available.
package com.bsoft.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class AppUtils {
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showAdBox(FragmentManager fragmentManager) {
        new AdBoxDialog().show(fragmentManager, "ad_box");
    }

    public static class AdBoxDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Ad")
                    .setMessage("No ad available")
                    .setPositiveButton("Close", null)
                    .create();
        }
    }
}
