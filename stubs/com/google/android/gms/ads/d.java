// Stand-in for the ad service's banner size value; c is the smart banner (full width, auto height).
package com.google.android.gms.ads;

public final class d {
    public static final d c = new d(-1, -2);

    public final int width;
    public final int height;

    public d(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
