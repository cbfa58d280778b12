/*
 * Parses two screen orientations from strings, ignoring case, and returns PORTRAIT for null or
 * unknown text, e.g. "landscape" gives LANDSCAPE and "square" gives PORTRAIT.
 */
package com.alvolor.boilerplate.util;

public enum Orientation {
    PORTRAIT, LANDSCAPE;

    public String toString() {
        return name().toUpperCase();
    }

    public static Orientation fromString(String orientation) {
        if (orientation == null) {
            return PORTRAIT;
        }
        switch (orientation.toUpperCase()) {
            case "PORTRAIT": {
                return PORTRAIT;
            }
            case "LANDSCAPE": {
                return LANDSCAPE;
            }
        }
        return PORTRAIT;
    }
}
