package com.alvolor.text_generator_style_text_emoji_word_maker.trending;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A style that swaps each letter A..Z for a string from its character set.
 */
public class CharacterMap {
    String id;
    String displayName;
    String[] characters;
    int orderIndex;

    public CharacterMap(String id, String displayName, int orderIndex, JSONArray characterSet) {
        this.id = id;
        this.displayName = displayName;
        this.orderIndex = orderIndex;
        // If reading fails partway, the array remains with null entries from that point on.
        try {
            characters = new String[characterSet.length()];

            for (int i = 0; i < characterSet.length(); i++) {
                characters[i] = characterSet.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Equal when display names match; obj must not be null.
     */
    @Override
    public boolean equals(Object obj) {
        return toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return displayName;
    }
    /**
     * orderByIndex defaults to 1.
     */
    public static CharacterMap fromJson(JSONObject jsonObject) throws JSONException {
        return new CharacterMap(jsonObject.getString("id"), jsonObject.getString("displayName"),
                jsonObject.optInt("orderByIndex", 1), jsonObject.getJSONArray("characterSet"));
    }

    // maps each letter A..Z to the character at the same index of the set
    public Spanned styleText(String text) {
        // The set needs at least 26 non-null entries. Letters are replaced A to Z in turn, so an
        // entry holding a later capital ASCII letter gets replaced again. The result is parsed as
        // HTML, so the text's own '<' and '&' are escaped first and only the set's act as markup.
        text = TextUtils.htmlEncode(text.toUpperCase());
        for (int i = 0; i <= 25; i++) {
            char letter = (char)('A' + i);
            text = text.replace(""+letter, characters[i]);
        }
        return Html.fromHtml(text);

    }
}
