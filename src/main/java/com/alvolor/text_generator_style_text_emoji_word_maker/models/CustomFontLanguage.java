/*
 * Keeps an on/off flag for custom fonts per language in boolean preferences, each keyed by a fixed
 * prefix plus the upper-case constant name. It can update those flags from a JSON object and list
 * which languages are turned on.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.models;

import android.content.Context;

import com.alvolor.boilerplate.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public enum CustomFontLanguage {
    HINDI, MALAYALAM;

    public boolean isCustomFontEnabled(Context context) {
        // For HINDI the key is isCustomFontLanguageEnabled_HINDI; a flag that was never stored
        // reads as false.
        String key = "isCustomFontLanguageEnabled_" + this.name().toUpperCase();
        return AppUtils.getBooleanPref(context, key, false);
    }

    public void applyFromJson(Context context, JSONObject jsonObject) {
        String key = "isCustomFontLanguageEnabled_" + this.name().toUpperCase();
        // A key missing from the JSON leaves the stored flag unchanged; a value that optBoolean
        // cannot read as a boolean is stored as false.
        if (jsonObject.has(key)) {
            AppUtils.setBooleanPref(context, key, jsonObject.optBoolean(key, false));
        }
    }

    public static List<CustomFontLanguage> getEnabledLanguages(Context context) {
        List<CustomFontLanguage> enabled = new ArrayList<>();
        // The result follows declaration order, so HINDI comes before MALAYALAM when both are on.
        for (CustomFontLanguage language : CustomFontLanguage.values()) {
            if (language.isCustomFontEnabled(context)) {
                enabled.add(language);
            }
        }
        return enabled;
    }

    @Override
    public String toString() {
        return this.name().toUpperCase();
    }
}
