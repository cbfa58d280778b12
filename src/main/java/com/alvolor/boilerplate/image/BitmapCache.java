/*
 * Downloads bitmaps by URL and keeps each successful decode in a process-wide map, so a repeated
 * URL is served from memory without another fetch.
 */
package com.alvolor.boilerplate.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class BitmapCache {


    /**
     * The map is keyed by the exact URL string and has no size limit or eviction, so entries live
     * as long as the class.
     */
    public static HashMap<String, Bitmap> sCache = new HashMap<>();


    public static boolean isCached(String key) {
        return sCache.containsKey(key);
    }

    public static Bitmap getCached(String key) {
        return sCache.get(key);
    }

    /**
     * Every failure, including network errors and out-of-memory errors, is caught and returned as
     * null, so the declared IOException never reaches callers.
     */
    public static Bitmap loadBitmap(String url) throws IOException {
        Bitmap bmp = null;
        try {
            if (isCached(url)) {
                bmp = getCached(url);
            } else {
                try (InputStream in = new URL(url).openStream()) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving memory
                    // per cached image.
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeStream(in, null, opt);
                }
                // A failed decode is not cached, so a later call asks again.
                if (bmp != null) {
                    sCache.put(url, bmp);
                }
            }

        } catch (Exception ex) {
            bmp = null;
        } catch (Error er) {
            bmp = null;
        }
        return bmp;
    }


}
