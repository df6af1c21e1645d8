// Stand-in for the maker's ad library: no ad service here, so nothing is loaded or shown.
package com.bsoft.core;

import android.content.Context;

public class FullAdHelper {
    public static FullAdHelper create(Context context) {
        return new FullAdHelper();
    }

    public FullAdHelper setOption(boolean option) {
        return this;
    }

    public FullAdHelper setAdUnitId(String adUnitId) {
        return this;
    }

    public void loadAd() {
    }

    public void showAd() {
    }
}
