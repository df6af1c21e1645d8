// Stand-in for the maker's ad library: no ad service here, so show() puts a plain dialog in the
// ad's place, and closing it (button or back) calls the AdClosedListener.
package com.bsoft.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class NativeAd {
    private final Activity activity;
    private final AdClosedListener listener;

    private NativeAd(Activity activity, AdClosedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public boolean show() {
        new AlertDialog.Builder(activity)
                .setTitle("Ad")
                .setMessage("No ad available")
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) listener.onAdClosed();
                    }
                })
                .show();
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private final AdClosedListener listener;
        private boolean autoShow = true;

        public Builder(Activity activity, String adUnitId, AdClosedListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder setAutoShow(boolean autoShow) {
            this.autoShow = autoShow;
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public NativeAd build() {
            NativeAd ad = new NativeAd(activity, listener);
            if (autoShow) ad.show();
            return ad;
        }
    }
}
