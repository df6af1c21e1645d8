// Stand-in for the maker's ad library: no ad service here, so the banner frame stays as it is.
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class BannerAdHelper {
    public BannerAdHelper(Context context, FrameLayout frame) {
    }

    public BannerAdHelper setAdSize(AdSize size) {
        return this;
    }

    public BannerAdHelper setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
    }
}
