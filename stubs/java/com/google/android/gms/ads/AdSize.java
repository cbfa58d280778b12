// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, not served by a registry):
// holds a banner's width and height in dp.
package com.google.android.gms.ads;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
