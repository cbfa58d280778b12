// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not served by a registry):
// the ad event callbacks, each a no-op that subclasses override.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
