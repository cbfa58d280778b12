package com.alvolor.text_generator_style_text_emoji_word_maker.models;

/**
 * Tells whether a text holds Hindi letters, that is characters of the Devanagari block
 * (U+0900 to U+097F).
 */
public class HindiTextChecker {

    /**
     * Returns false for null or empty text.
     */
    public static boolean containsHindi(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u0900' && c <= '\u097F') {
                return true;
            }
        }
        return false;
    }
}
