/*
 * A singleton that keeps the list of text styles and its version number. loadStyles reads the
 * style JSON from preferences. On first use it seeds preferences from the bundled textStyles.json
 * asset. saveStyles overwrites the stored JSON and reloads it. getTextStyles returns the same list
 * object, which each reload clears and refills in place.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.storage;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.CharacterMap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextStyleManager {

    public static TextStyleManager instance;

    Context context;

    ArrayList<CharacterMap> textStyles ;
    int version = 1;

    private TextStyleManager(Context context){
        this.context = context instanceof Activity ? context.getApplicationContext() : context;


        // The constructor loads immediately, so the list is filled before getInstance returns.
        loadStyles();
    }

    public static TextStyleManager getInstance(Context context){

        if(instance != null){
            return instance;
        }

        instance = new TextStyleManager(context);
        return instance;
    }

    public ArrayList<CharacterMap> getTextStyles() {
        return textStyles;
    }

    public int getVersion() {
        return version;
    }

    public void loadStyles(){

        if(textStyles == null)
            textStyles = new ArrayList<>();

        // Clearing the list makes a reload replace the styles rather than append to them. Holders
        // of the list see the new contents.
        textStyles.clear();

        String jsonData = AppUtils.getStringPref(context, "TEXT_STYLES_JSON_SHARED_PREFS", null);

        // Covers both a missing and an empty preference value.
        if(TextUtils.isEmpty(jsonData)){
            jsonData = AppUtils.readAssetAsString(context, "textStyles.json");
            AppUtils.setStringPref(context, "TEXT_STYLES_JSON_SHARED_PREFS", jsonData);
        }

        try {
            JSONObject styleList = new JSONObject(jsonData);

            // If this throws, the previous version and an empty list remain. If the styles array
            // throws, the new version is kept with no styles.
            version = styleList.getInt("version");

            textStyles.addAll(parseStyles(styleList.getJSONArray("styles")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only marks syncing finished; it does not reload the styles.
     */
    public void refresh(){
        FbbApplication.markSyncFinished();
    }

    public void saveStyles(JSONObject textStyles){

        AppUtils.setStringPref(context, "TEXT_STYLES_JSON_SHARED_PREFS", textStyles.toString());
        loadStyles();
    }

    private ArrayList<CharacterMap> parseStyles(JSONArray stylesArray){

        ArrayList<CharacterMap> styles = new ArrayList<>();

        for (int i = 0; i < stylesArray.length(); i++){
            try {
                CharacterMap textStyle = CharacterMap.fromJson(stylesArray.getJSONObject(i));
                // Duplicates, as judged by CharacterMap.equals, are dropped, and a malformed entry
                // skips only itself.
                if (!styles.contains(textStyle))
                    styles.add(textStyle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return styles;

    }
}
