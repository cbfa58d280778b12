/*
 * Holds one letter's emoji-art template: a '|'-separated config whose lines use digits, '_' and
 * '.' for spacing and 'Z' for the cells to fill. fromJson builds it from a JSON object and keeps
 * that object in json, so saveConfig writes to it and reloadConfig rereads config from it.
 * renderWithLetter fills every Z with one string, renderWithValues fills them from a list in turn
 * or at random, and addSideLines adds a border to rendered lines from the fourth on. subLetters
 * maps names to alternative configs that replace the main lines when a name is given.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.trending;

import android.text.TextUtils;

import com.alvolor.boilerplate.util.AppUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmojiWord {
    String letter;
    int maxWidth;
    boolean isBypassed;
    String group;
    int width;
    String configLines[];
    boolean trimAtZ;
    JSONObject subLetters;
    JSONObject json;

    public String getLetter() {
        return letter;
    }

    public boolean isBypassed() {
        return isBypassed;
    }

    public String getGroup() {
        return group;
    }

    public JSONObject getJson() {
        return json;
    }

    public EmojiWord(String letter, String group, int maxWidth, int width, boolean isBypassed, String config, JSONObject subLetters, JSONObject json)
    {
        this.letter = letter;
        this.group = group;
        this.maxWidth = maxWidth;
        this.width = width;
        this.isBypassed = isBypassed;
        this.trimAtZ = false;
        this.subLetters = subLetters;
        // A missing subLetters object becomes an empty one, so hasSubLetter and getSubLetterLines
        // work without null checks.
        if (this.subLetters == null) this.subLetters = new JSONObject();
        this.json = json;
        setConfig(config);
    }

    public void reloadConfig() {
        try {
            setConfig(this.json.getString("config"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null config gives no lines, so rendering returns "". With trimAtZ set, each line
     * is cut after its last 'Z', dropping trailing spacing; the constructor leaves trimAtZ false.
     */
    public void setConfig(String config) {
        if (TextUtils.isEmpty(config)) {
            configLines = new String[]{};
        } else {
            configLines = config.split("\\|");
            if (trimAtZ) {
                for (int i = 0; i < configLines.length; i++) {
                    if (configLines[i].lastIndexOf('Z') != -1) {
                        configLines[i] = configLines[i].substring(0, configLines[i].lastIndexOf('Z') + 1);
                    }
                }
            }
        }
    }

    /**
     * Writes only into the stored JSON; configLines keeps its old value until reloadConfig rereads
     * "config", and the subLetters field is not replaced.
     */
    public void saveConfig(String config, JSONObject jsonObject) {
        try {
            this.json.put("config", config);
            this.json.put("lastModifiedAtTimestampInUtc", AppUtils.getCurrentTimeMillis());
            this.json.put("subLetters", jsonObject);
            logMessage("EWord updated config : " + this.json.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares by letter alone, so two words with the same letter in different groups are equal.
     */
    @Override
    public boolean equals(Object obj) {
        return toString().equals(obj.toString());
    }

    @Override
    public String toString() {
        return this.letter;
    }

    /**
     * Defaults: width 100, isBypassed false, and an empty config that renders nothing.
     */
    public static EmojiWord fromJson(String group, int maxWidth, JSONObject object) throws JSONException {
        return new EmojiWord(object.getString("letter"), group, maxWidth, object.optInt("width", 100),
                object.optBoolean("isBypassed", false), object.optString("config", ""), object.optJSONObject("subLetters"), object);
    }

    public static void logMessage(String msg) {
        AppUtils.logEvent("EmojiWord", msg);
    }

    public void clearSubLetters() {
        this.subLetters = new JSONObject();
    }

    public boolean hasSubLetter(String subLetter) {
        return subLetters.has(subLetter);
    }

    /**
     * A name with no entry yields [""], one empty line, rather than an empty array.
     */
    public String[] getSubLetterLines(String subLetter) {
        return subLetters.optString(subLetter, "").split("\\|");
    }

    public String render(String withLetter, int sideSpaces) {
        return renderWithLetter(withLetter, null, sideSpaces);
    }

    public String renderWithLetter(String withLetter, String subLetter, int sideSpaces) {
        String string = "";
        String[] configLines = this.configLines;
        if (!TextUtils.isEmpty(subLetter)) {
            configLines = getSubLetterLines(subLetter);
        }
        for (String line : configLines) {
            // digits and '_' stand for runs of spaces, '.' for a hair space
            line = line.replace("1", " ").replace("2", "  ").replace("3", "   ").replace("4", "    ")
                    .replace("_","     ").replace(".", "\u200A");
            // The letter goes in after the space expansion, so a digit inside withLetter, as in a
            // keycap emoji, stays intact. "1Z1" with "A" gives " A ". A null letter draws a heart.
            line = withLetter == null ? line.replace("Z", "\u2764") : line.replace("Z", withLetter);
            string += line + "\n";
        }
        return string;
    }

    public String renderWithValues(List<String> subVals, int sideSpaces, boolean randomOrder) {
        return renderWithValues(subVals, null, sideSpaces, randomOrder);
    }

    /**
     * Each Z takes the value at subIndex, and subIndex then advances or is drawn at random. It
     * wraps to 0 at the list's end or when the next value is null, and a null taken directly draws
     * a heart. subVals must be non-empty when any line has a Z. Example: line "Z1Z", values [x,
     * y], sideSpaces 2, in order: "  x y\n".
     */
    public String renderWithValues(List<String> subVals, String subLetter, int sideSpaces, boolean randomOrder) {
        String val = "";
        int subIndex = 0;
        String[] configLines = this.configLines;
        if (!TextUtils.isEmpty(subLetter)) {
            configLines = getSubLetterLines(subLetter);
        }
        for (String line : configLines) {
            line = line.replace("1", " ").replace("2", "  ").replace("3", "   ").replace("4", "    ")
                    .replace("_","     ").replace(".", "\u200A");
            // Counts Zs after the space expansion, by length difference: "Z2Z" has 2.
            int expectedCount = line.length() - line.replace("Z", "").length();
            int cell = 0;
            for (int i = 0; i < expectedCount; i++) {
                String avail = subVals.get(subIndex) == null ? "\u2764" : subVals.get(subIndex);
                // The value goes literally into the next template cell after those already filled,
                // so a 'Z', '$' or '\' inside a value is kept as it is.
                cell = line.indexOf('Z', cell);
                line = line.substring(0, cell) + avail + line.substring(cell + 1);
                cell += avail.length();
                if (randomOrder) {
                    subIndex = AppUtils.randomInt(0, subVals.size());
                } else {
                    subIndex++;
                }
                if (subIndex >= subVals.size()) subIndex = 0;
                if (subVals.get(subIndex) == null) subIndex = 0; // recount
            }
            // The padding is added only after the Zs are filled, so the inserted spaces hold no Z.
            for (int i = 0; i < sideSpaces; i++)
                line = " " + line;
            val += line + "\n";
        }
        return val;
    }

    public String addSideLines(String renderedWord, String side) {
        String[] lines = renderedWord.split("\n");
        logMessage("Adding to letter (" + letter + ") : " + renderedWord);
        if (json.optBoolean("hasLineOnLeft")) {
            lines[3] = side + lines[3];
            for (int i = 4; i < lines.length; i++) {
                lines[i] = side + lines[i];
            }
        }
        if (json.optBoolean("hasLineOnRight")) {
            lines[3] = lines[3] + side;
            for (int i = 4; i < lines.length; i++) {
                lines[i] = lines[i] + side;
            }
        }
        return TextUtils.join("\n", lines);
    }
}
