/*
 * Holds an immutable width and height pair, read from a JSON object's "width" and "height" ints or
 * taken from a Bitmap's dimensions, and compares instances by value.
 */
package com.alvolor.boilerplate.util;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSize {
    public final int width, height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "W: " + width + ", H: " + height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            ImageSize other = (ImageSize) obj;
            // Equal only when both dimensions match.
            return other.getWidth() == width && other.getHeight() == height;
        }
        return false;
    }

    public static ImageSize fromJson(JSONObject sizeJson) throws JSONException {
        // getInt throws JSONException when either key is missing or not a number.
        return new ImageSize(sizeJson.getInt("width"), sizeJson.getInt("height"));
    }

    public static ImageSize fromBitmap(Bitmap bmp) {
        // A null bitmap gives a null size instead of throwing.
        if (bmp == null) {
            return null;
        }
        return new ImageSize(bmp.getWidth(), bmp.getHeight());
    }
}
