// Stand-in for the maker's ad library: no ad service here, so nothing is loaded or shown.
package com.bsoft.core;

import android.content.Context;

public class InterstitialAd {
    public static InterstitialAd with(Context context) {
        return new InterstitialAd();
    }

    public InterstitialAd setDebug(boolean debug) {
        return this;
    }

    public InterstitialAd setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
    }

    public void show() {
    }
}
