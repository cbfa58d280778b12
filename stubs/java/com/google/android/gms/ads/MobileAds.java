// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served by a registry):
// a plain stand-in that initializes nothing. No ad is ever filled.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
