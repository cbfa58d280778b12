// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not served by a registry):
// an ad request built by its Builder. The stand-in never fills it.
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code the SDK reports when a request gets no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
