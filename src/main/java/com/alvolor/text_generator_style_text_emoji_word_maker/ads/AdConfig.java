/*
 * Static ad settings. All four numbered unit-id getters return the same string. The role getters
 * map general, banner and interstitial to primary, secondary and tertiary, and two fixed ad sizes
 * are offered.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.ads;

import com.google.android.gms.ads.AdSize;

public class AdConfig {

    public static String getPrimaryAdUnitId() {
        return "DeletedByAllInOne";
    }

    public static String getSecondaryAdUnitId() {
        return "DeletedByAllInOne";
    }

    public static String getTertiaryAdUnitId() {
        return "DeletedByAllInOne";
    }

    public static String getQuaternaryAdUnitId() {
        return "DeletedByAllInOne";
    }


    public static AdSize getAdSize() {
        // A 320 by 300 dp size, taller than the banner size below.
        return new AdSize(320, 300);
    }

    public static String getAdUnitId() {
        return getPrimaryAdUnitId();
    }

    public static String getBannerAdUnitId() {
        return getSecondaryAdUnitId();
    }

    public static String getInterstitialAdUnitId() {
        return getTertiaryAdUnitId();
    }

    /**
     * The 320 by 50 dp banner of MainActivity's ad panel.
     */
    public static AdSize getBannerSize() {
        return new AdSize(320, 50);
    }
}
