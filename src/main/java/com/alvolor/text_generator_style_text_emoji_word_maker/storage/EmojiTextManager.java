/*
 * Turns text into emoji-art strings, one output slot per input character, using letter shapes
 * loaded from a JSON config, and saves rendered results as PNG, JPEG or GIF files, each with a
 * Base64 config file beside it. One shared instance holds the config JSON and the parsed letters
 * list; reloadLetters rebuilds both from prefs, falling back to a bundled asset. saveConfigJson
 * and exportConfiguration write the config back and then reload it. The layout methods resolve
 * each character through findLetter, so they need the letters that reloadLetters fills. The save
 * methods may stamp a watermark through drawWatermark and read frame delays and limits from prefs.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.storage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.boilerplate.util.ImageSize;
import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.animations.GifAnimation;
import com.alvolor.text_generator_style_text_emoji_word_maker.dialogs.EmojiWordFragment;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.EmojiWord;
import com.vanniktech.emoji.EmojiRange;
import com.vanniktech.emoji.EmojiUtils;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton reached through getInstance; all of its state lives in instance fields
 * that reloadLetters and the setters refresh.
 */
public class EmojiTextManager {

    /**
     * Set on the first getInstance call and returned unchanged afterwards, whatever context later
     * callers pass.
     */
    public static EmojiTextManager instance;
    /**
     * Placed in the output slot of every '\n' so callers can tell a line break from the "\n    \n"
     * spacer used for spaces and unknown characters.
     */
    public static String newlineMarker = "--newline--";
    /**
     * Cache for getWatermarkText; null until it reads the pref or setWatermarkText fills it.
     */
    String watermarkText = null;
    /**
     * Letters of every language in one list, in config language order; each EmojiWord's group is
     * its language code. reloadLetters clears and refills this same list object.
     */
    ArrayList<EmojiWord> letters;
    /**
     * Taken from the config's required "version" field, and used as the subVersion base when the
     * config has none; stays at its previous value (1 at start) if parsing fails before that
     * field.
     */
    int version = 1;
    /**
     * Last config object whose text parsed; getLanguages, getBypassedLetters and
     * exportConfiguration read it.
     */
    JSONObject configJson = null;
    Context context;

    /**
     * The unicode of each emoji in the text, in order, repeats kept. Needs the EmojiManager
     * installed.
     */
    public static List<String> parseEmojis(String text) {
        List<String> emojis = new ArrayList<>();
        for (EmojiRange range : EmojiUtils.emojis(text)) {
            emojis.add(range.emoji.getUnicode());
        }
        return emojis;
    }

    private EmojiTextManager(Context context) {
        // Keep the application context so this singleton
        // does not hold on to an activity
        this.context = context;
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        }
        // Loading here means letters and configJson are filled before getInstance hands out the
        // instance.
        reloadLetters();
    }

    public static EmojiTextManager getInstance(Context context) {

        // Once created, the instance is reused, so the context argument matters only on the first
        // call.
        if (instance != null) {
            return instance;
        }

        instance = new EmojiTextManager(context);
        return instance;
    }

    /**
     * Writes the bitmap into the cache folder under a time-stamped name and returns that file, or
     * null if the stream cannot be opened.
     */
    public File saveBitmapToTempCache(Bitmap bmp, String name) {

        FileOutputStream fos = null;
        File file = null;
        // The millisecond suffix keeps repeated saves under one name apart, e.g. name "hi" becomes
        // "hi_" followed by the current time in millis after sanitizing.
        name = AppUtils.sanitizeFileName(name) + "_" + AppUtils.getCurrentTimeMillis();
        file = new File(FbbFileSystem.getCacheFolder(context), name + ".jpg");
        try {
            fos = new FileOutputStream(file.getAbsolutePath());
            log("Saving bitmap to temp cache : " + file.getName());
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // Any IOException from opening or closing the stream lands in the catch, which returns
            // null, so callers must null-check the result.
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Writes the Base64 config file, then encodes every frame at the normal delay and encodes the
     * last frame once more at the last-frame delay. Bitmaps are recycled as it goes, and the
     * finished file is offered to the media scanner. The list must be non-empty and its first
     * frame's bitmap must already be loaded, because its size is read before the loop loads any
     * frame. Returns null only on FileNotFoundException.
     */
    public File saveGif(String name, ArrayList<EmojiWordFragment.GifFrame> list,
                        GifEncoder encoder, boolean saveInAppFolder,
                        GifAnimation animation, JSONObject data) {

        File file = null;
        try {
            // The emoji directory is created even when the files go to the cache folder instead.
            FbbFileSystem.getEmojiDirectory().mkdirs();
            name = AppUtils.sanitizeFileName(name) + "_" + AppUtils.getCurrentTimeMillis();
            file = new File(FbbFileSystem.getEmojiDirectory(), name + ".gif");
            // The config file shares the GIF's base name with a ".config" extension, so the two
            // can be matched later.
            File configFile = new File(FbbFileSystem.getEmojiDirectory(), name + ".config");

            if (!saveInAppFolder) {
                file = new File(FbbFileSystem.getCacheFolder(context), name + ".gif");
                configFile = new File(FbbFileSystem.getCacheFolder(context), name + ".config");
            }

            log("File save path : " + file.getAbsolutePath());

            try {
                // The data JSON is turned into UTF-8 bytes and then Base64 with default flags; any
                // failure here is only logged, and the GIF is still written.
                String encoded = Base64.encodeToString(data.toString().getBytes("UTF-8"), Base64.DEFAULT);
                AppUtils.writeStringToFile(configFile.getAbsolutePath(), encoded);
            } catch (Exception e) {
                e.printStackTrace();
            }

            encoder.init(list.get(0).bitmap.getWidth(), list.get(0).bitmap.getHeight(),
                    file.getAbsolutePath(), GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);

            // Sets how many leading frames get a watermark: the whole list up to 100 frames,
            // otherwise only the first 100; e.g. 150 frames gives watermarks on frames 0 to 99
            // only.
            int frameCountToAddWaterMarkWhenRemovalFreeLimitReached = list.size();
            if (list.size() > 20) {
                if (list.size() > 100) {
                    frameCountToAddWaterMarkWhenRemovalFreeLimitReached = 100;
                }
            }

            int num = 0;
            // Missing "background" counts as 0, which drawWatermark draws as opaque white text;
            // any other value gives translucent grey.
            int background = data.optInt("background", 0);
            // Read once per save from prefs (default 40) and used for every frame in the loop.
            int gifFrameLatency = getNormalGifFrameDelay();
            for (EmojiWordFragment.GifFrame gifFrame : list) {
                // Each frame's bitmap is loaded just before it is encoded, and all but the last
                // are recycled after, which keeps at most one frame's bitmaps in memory at a time.
                gifFrame.loadBitmapFromFile();
                if (!UserRegistrationManager.getInstance(context).isWatermarkRemoved()) {
                    if (num < frameCountToAddWaterMarkWhenRemovalFreeLimitReached) {
                        // draw water-mark
                        final Bitmap watermarked = drawWatermark(background, gifFrame.bitmap, true);
                        // The source frame is recycled and the frame now points at the watermarked
                        // copy, which is what gets encoded.
                        gifFrame.bitmap.recycle();
                        gifFrame.bitmap = watermarked;
                    }
                }

                encoder.encodeFrame(gifFrame.bitmap, gifFrameLatency);
                num++;
                // Every frame except the last is recycled right after encoding; the last stays
                // alive because it is encoded a second time below.
                if (num != list.size()) {
                    gifFrame.bitmap.recycle();
                }
            }

            // Encoding the final frame again with the last-frame delay (default 1000) holds the
            // end of the animation, e.g. frames at 40 each and then one extra 1000.
            encoder.encodeFrame(list.get(list.size() - 1).bitmap, getLastGifFrameDelay());

            // dispose last bitmap now
            list.get(list.size() - 1).bitmap.recycle();

            // The encoder must be closed to finish the GIF file before it is handed to the media
            // scanner.
            encoder.close();

            log("created gif : " + file.getAbsolutePath());

            // to add the file to other apps media
            AppUtils.scanMediaFiles(context, new String[]{file.getAbsolutePath()});

        } catch (FileNotFoundException e) {
            // Only FileNotFoundException is caught here, and it makes the method return null.
            e.printStackTrace();
            file = null;
        }

        return file;
    }

    /**
     * Writes the bitmap as PNG or JPEG at quality 100 plus a Base64 config file, into the emoji
     * directory or the cache folder. JPEG files also get EXIF tags. Returns the image file, or
     * null on an IOException from the image stream.
     */
    public File saveImage(final String name, Bitmap bmp, boolean isPNG,
                          boolean saveInAppFolder,
                          JSONObject data) {

        File file = null;
        String expName;
        FileOutputStream fos = null;

        try {
            FbbFileSystem.getEmojiDirectory().mkdirs();
            // Built once, so the image and its config file share a base name and differ only by
            // extension.
            expName = AppUtils.sanitizeFileName(name) + "_" + AppUtils.getCurrentTimeMillis();
            file = new File(FbbFileSystem.getEmojiDirectory(), expName + (isPNG ? ".png" : ".jpg"));
            File configFile = new File(FbbFileSystem.getEmojiDirectory(), expName + ".config");

            if (!saveInAppFolder) {
                file = new File(FbbFileSystem.getCacheFolder(context), expName + (isPNG ? ".png" : ".jpg"));
                configFile = new File(FbbFileSystem.getCacheFolder(context), expName + ".config");
            }

            log("File save path : " + file.getAbsolutePath());

            try {
                String encoded = Base64.encodeToString(data.toString().getBytes("UTF-8"), Base64.DEFAULT);
                AppUtils.writeStringToFile(configFile.getAbsolutePath(), encoded);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The bitmap must still be usable here; it is also read later for the EXIF width and
            // height.
            fos = new FileOutputStream(file.getAbsolutePath());
            if (isPNG) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            fos.close();

            // Only JPEG output gets EXIF tags; any failure while setting them is logged and the
            // saved image is kept.
            if (!isPNG) {
                try {
                    final Date date = new Date();
                    // EXIF dates use this colon-separated form; the same local time fills all
                    // three date tags.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    final ExifInterface ei = new ExifInterface(file.getAbsolutePath());

                    // Make comes from the app name resource plus a fixed suffix, and model from
                    // the download URL resource.
                    ei.setAttribute(ExifInterface.TAG_MAKE, context.getString(R.string.app_name_latest_standard) + " ( 1.13)");
                    ei.setAttribute(ExifInterface.TAG_MODEL, context.getString(R.string.app_download_url_standard));
                    ei.setAttribute(ExifInterface.TAG_DATETIME, sdf.format(date));
                    ei.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, sdf.format(date));
                    ei.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, sdf.format(date));
                    ei.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, bmp.getHeight() + "");
                    ei.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, bmp.getWidth() + "");
                    // Orientation 1 is the EXIF value for an image stored upright, with no
                    // rotation.
                    ei.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
                    // saveAttributes rewrites the JPEG file in place with the new tags.
                    ei.saveAttributes();
                } catch (Exception e) {
                    log("Error saving exif attributes " + e);
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // An IOException while writing the image makes the method return null; a config-file
            // failure does not.
            e.printStackTrace();
            file = null;
        }

        return file;
    }

    /**
     * Returns a mutable copy of the bitmap with the watermark text drawn near its bottom-right
     * corner, leaving the input untouched. If any step throws, it logs the error and returns the
     * input bitmap itself, so the result is not always a new object.
     */
    public Bitmap drawWatermark(int background, Bitmap bitmap, boolean isGif) {
        Bitmap dest = bitmap;
        try {
            // Display density turns the dp sizes below into pixels, e.g. a GIF on a large-memory
            // device at density 3.0 gets 10 * 3.0 = 30 px text.
            float scale = context.getResources().getDisplayMetrics().density;
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // getConfig can return null for some bitmap formats, so the copy falls back to
            // ARGB_8888.
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            Bitmap copy = bitmap.copy(bitmapConfig, true);
            Canvas canvas = new Canvas(copy);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Background 0 gives opaque white text; any other value gives grey text at alpha 120.
            if (background == 0) {
                p.setColor(Color.argb(255, 255, 255, 255));
            } else {
                p.setColor(Color.argb(120, 110, 110, 110));
            }

            // GIF frames use smaller text per memory tier (10, 8 or 7 dp) than still images (13,
            // 10 or 8 dp).
            if (isGif) {
                if (FbbApplication.hasLargeMemory) {
                    p.setTextSize((int) (10 * scale));
                } else if (FbbApplication.hasEnoughMemory) {
                    p.setTextSize((int) (8 * scale));
                } else {
                    p.setTextSize((int) (7 * scale));
                }
            } else {
                if (FbbApplication.hasLargeMemory) {
                    p.setTextSize((int) (13 * scale));
                } else if (FbbApplication.hasEnoughMemory) {
                    p.setTextSize((int) (10 * scale));
                } else {
                    p.setTextSize((int) (8 * scale));
                }
            }

            // A one-pixel dark grey shadow offset downward sits under the text.
            p.setShadowLayer(1.0f, 0.0f, 1.0f, Color.DKGRAY);

            String value = getWatermarkText();

            Rect bounds = new Rect();
            // The measured text bounds decide where the text is placed below.
            p.getTextBounds(value, 0, value.length(), bounds);

            // place the text near the bottom-right corner
            final int xPosition = copy.getWidth() - bounds.width() - 30;
            // The y value is the text baseline. E.g. a 700x700 bitmap with 200x30 text bounds
            // gives x = 700 - 200 - 30 = 470 and y = 700 - 30 + 18 = 688.
            final int yPosition = copy.getHeight() - bounds.height() + 18;
            log("Pos : " + xPosition + " : " + yPosition + " || " + ImageSize.fromBitmap(copy));
            canvas.drawText(value, xPosition, yPosition, p);
            dest = copy;
        } catch (Exception e) {
            log("Exp drawing text on image : " + e);
            e.printStackTrace();
        }

        return dest;
    }

    /**
     * Returns the cached text, or reads it from prefs with a default when the cache is null or
     * empty; an empty cached value is therefore re-read each call.
     */
    private String getWatermarkText() {

        if (TextUtils.isEmpty(watermarkText)) {
            watermarkText = AppUtils.getStringPref(context, "WATERMARK_TEXT_CONTENT", "www.watermark-site.example");
        }

        return watermarkText;
    }

    /**
     * Updates both the in-memory cache and the pref, so the value persists across restarts.
     */
    public void setWatermarkText(String waterMarkText) {
        this.watermarkText = waterMarkText;
        AppUtils.setStringPref(context, "WATERMARK_TEXT_CONTENT", waterMarkText);
    }

    public int getVersion() {
        return version;
    }

    /**
     * Linear scan over all languages; the first letter whose text matches wins, so a letter
     * present in two languages resolves to the one listed earlier in the config. Returns null when
     * no letter matches.
     */
    public EmojiWord findLetter(String letter) {

        for (EmojiWord word : letters) {
            if (word.getLetter().equals(letter)) {
                return word;
            }
        }

        return null;
    }

    /**
     * Returns the config text from prefs. When prefs hold nothing, it reads the bundled asset and
     * copies it into prefs, so later loads and saved edits come from prefs. Throws if the asset
     * cannot be read.
     */
    public String loadEmojiWordsJson() throws Exception {
        String json = AppUtils.getStringPref(context, "EMOJI_WORDS_JSON_SHARED_PREFS_7", null);
        if (TextUtils.isEmpty(json)) {
            // path of file in assets folder
            String sourceAssetsFilePath = "emojiLetters.json";
            json = AppUtils.readAssetAsString(context, sourceAssetsFilePath);
            AppUtils.setStringPref(context, "EMOJI_WORDS_JSON_SHARED_PREFS_7", json);
            log("Loading emoji words from assets");
        } else {
            log("Loading emoji words from shared prefs");
        }

        return json;
    }

    /**
     * Builds a new config from configJson with the current letters, bumps subVersion by 0.001 and
     * stamps the modified time. It saves the result to prefs (which reloads the letters) and
     * writes an indented copy under the configurations folder. configJson must already be loaded.
     */
    public void exportConfiguration() throws JSONException {
        // Copying through its text means configJson is not changed until saveConfigJson reloads
        // it.
        JSONObject json = new JSONObject(configJson.toString());

        // bump the sub version and the last modified time
        double doubleValue = json.optDouble("subVersion", version) + 0.001;
        // Formatting to at most three decimals trims floating-point noise, e.g. 1.0010000000000001
        // becomes 1.001.
        String format = new DecimalFormat("#.###").format(doubleValue);
        json.put("subVersion", Double.parseDouble(format));
        json.put("lastModifiedAtTimestampInUtc", AppUtils.getCurrentTimeMillis());

        // update the actual values array serialized from latest emoji words
        JSONArray languages = json.getJSONArray("languages");
        for (int i = 0; i < languages.length(); i++) {
            JSONObject languageObject = languages.getJSONObject(i);
            String languageCode = languageObject.getString("language");

            log("= \n\n\n\n == Updating Language : " + languageCode);

            // Each language's characters object is rebuilt from scratch, so it holds exactly the
            // current letters of that group; a language with no letters ends up with an empty
            // object.
            JSONObject characters = new JSONObject();
            for (EmojiWord word : letters) {
                if (word.getGroup().equals(languageCode)) {
                    log("Putting char : " + word.getJson());
                    // Keyed by letter text, so two words with the same letter in one group leave
                    // only the later one.
                    characters.put(word.getLetter(), word.getJson());
                }
            }

            languageObject.getJSONObject("typeNormal").put("characters", characters);
        }

        // Saving reloads letters from the just-stored JSON, so the in-memory list is rebuilt from
        // what was written.
        saveConfigJson(json);

        // also write the config to a file in the configurations folder
        File configDirectory = new File(FbbFileSystem.getRootDirectory(), "configurations");
        // mkdir creates only the last level, so the root directory has to exist already.
        configDirectory.mkdir();
        File destFile = new File(configDirectory, "config_" + AppUtils.getCurrentTimeMillis() + ".json");
        // Indented with four spaces; the millisecond name keeps earlier exports.
        AppUtils.writeStringToFile(destFile.getAbsolutePath(), json.toString(4));
        log("Saved to : " + destFile.getAbsolutePath());

    }

    /**
     * Refills letters from the stored config, or from the asset on first run, and refreshes
     * configJson and version. Parsing stops at the first JSONException, which is only printed.
     */
    public void reloadLetters() {

        if (letters == null) {
            letters = new ArrayList<>();
        }

        // Cleared before parsing, so a failure partway leaves letters holding only the languages
        // parsed before it.
        letters.clear();

        String json = null;
        // This local shadows the field; the field is replaced only once the text has parsed as
        // JSON.
        JSONObject configJson;
        try {
            json = loadEmojiWordsJson();
        } catch (Exception e) {
            e.printStackTrace();
            log("Exp found assets ~~~~~~~~~~ ");
        }

        try {
            configJson = new JSONObject(json);
            this.configJson = configJson;
            // configJson has already been replaced at this point, so a missing "version" leaves
            // the new config in place but letters empty.
            version = configJson.getInt("version");
            log(" ~~~ Sub Version : " + configJson.optDouble("subVersion", 0));

            JSONArray languages = configJson.getJSONArray("languages");

            for (int i = 0; i < languages.length(); i++) {
                final JSONObject languageObject = languages.getJSONObject(i);
                final String language = languageObject.getString("language");

                // Every language adds its typeNormal characters, with that language's maxWidth and
                // code passed to each parsed letter.
                letters.addAll(parseLetters(
                        language,
                        languageObject.getJSONObject("typeNormal").getInt("maxWidth"),
                        languageObject.getJSONObject("typeNormal").getJSONObject("characters")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Language codes in config order; a JSON error stops the loop and returns whatever was
     * collected so far.
     */
    public ArrayList<String> getLanguages() {

        ArrayList<String> languages = new ArrayList<>();

        try {
            JSONArray languagesJson = configJson.getJSONArray("languages");

            for (int i = 0; i < languagesJson.length(); i++) {
                languages.add(languagesJson.getJSONObject(i).getString("language"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return languages;
    }

    /**
     * A new list of the letters whose group equals the code, in load order; an unknown code gives
     * an empty list.
     */
    public ArrayList<EmojiWord> getLettersForLanguage(String language) {

        ArrayList<EmojiWord> emojiWords = new ArrayList<>();

        for (EmojiWord word : letters) {
            if (word.getGroup().equals(language)) {
                emojiWords.add(word);
            }
        }

        return emojiWords;
    }

    /**
     * Returns the bypassedLetters strings of the first language whose code matches; a missing
     * array or unknown code gives an empty list.
     */
    public ArrayList<String> getBypassedLetters(String language) {

        ArrayList<String> list = new ArrayList<>();

        try {
            JSONArray languagesJson = configJson.getJSONArray("languages");

            for (int i = 0; i < languagesJson.length(); i++) {
                JSONObject object = languagesJson.getJSONObject(i);
                if (object.getString("language").equals(language)) {
                    JSONArray bypassedLettersJson = object.optJSONArray("bypassedLetters");
                    log("bypassedLetters : " + list);
                    if (bypassedLettersJson != null) {
                        for (int j = 0; j < bypassedLettersJson.length(); j++) {
                            list.add(bypassedLettersJson.getString(j));
                        }
                    }

                    // Stops at the first matching language, so a duplicate language entry further
                    // on is never read.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Saves the config to shared prefs and reloads the letters from it.
     *
     * @param json this json object is saved to shared prefs
     */
    public void saveConfigJson(JSONObject json) {
        AppUtils.setStringPref(context, "EMOJI_WORDS_JSON_SHARED_PREFS_7", json.toString());
        log("Saved new version to shared prefs (" + json.optDouble("subVersion", 0) + ")  " + " ");
        // reloadLetters reads the JSON back from prefs, so letters and configJson end up matching
        // the stored text.
        reloadLetters();
    }

    /**
     * Parses each entry of the characters object into an EmojiWord tagged with the group and
     * maxWidth. An entry that fails is logged and skipped, so the other letters still load.
     */
    private ArrayList<EmojiWord> parseLetters(String group, int maxWidth, JSONObject characters) {
        ArrayList<EmojiWord> emojiWords = new ArrayList<>();

        Iterator<String> iterator = characters.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();

            try {
                emojiWords.add(EmojiWord.fromJson(group, maxWidth, characters.getJSONObject(key)));
            } catch (JSONException e) {
                log("Error  adding " + key + ") " + group + " , " + characters.optJSONObject(key) + " === \n\n ");
                e.printStackTrace();
            }
        }

        return emojiWords;
    }

    /**
     * Chooses the layout by name; any name not matched, including "oneEmojiPerLetter", uses
     * layoutOneEmojiPerLetter. Every layout returns one slot per input char: newlineMarker for
     * '\n', the "\n    \n" spacer for spaces and unknown characters, and null for bypassed letters
     * that leave their slot unset.
     */
    public String[] layoutText(String text, List<String> emojiValues,
                               String sequenceName) {
        String[] emojiText;

        switch (sequenceName) {
            case "oneEmojiPerWord": {
                emojiText = layoutOneEmojiPerWord(text, emojiValues);
                break;
            }

            case "allEmojiPerLetter": {
                emojiText = layoutAllEmojiPerLetter(text, emojiValues);
                break;
            }

            case "random": {
                emojiText = layoutRandom(text, emojiValues);
                break;
            }

            case "oneEmojiPerLetter_editor": {
                emojiText = layoutOneEmojiPerLetterEditor(text, emojiValues);
                break;
            }

            case "oneEmojiPerLetter":
            default: {
                emojiText = layoutOneEmojiPerLetter(text, emojiValues);
                break;
            }
        }

        return emojiText;
    }

    /**
     * Works like layoutOneEmojiPerLetter, except a bypassed letter that is not a sub-letter of the
     * previous letter is recorded. After the main pass it is drawn onto the previous slot with
     * addSideLines. Values still cycle per rendered letter.
     */
    public String[] layoutOneEmojiPerLetterEditor(String text, List<String> emojiValues) {

        String[] emojiText = new String[text.toCharArray().length];
        // Runs parallel to emojiText: index num - 1 holds the bypassed EmojiWord and index num
        // holds the value string it is drawn with.
        Object[] byPassedEmojiText = new Object[text.toCharArray().length];

        // emojiValues must hold at least one value; get(0) throws on an empty list.
        String emojiValue = emojiValues.get(0);

        EmojiWord lastEmoji = null;
        int num = 0;
        int numOfValsTakenForWord = 0;
        for (char c : text.toCharArray()) {

            if (c == '\n') {
                emojiText[num] = newlineMarker;
                ++num;
                // Clearing lastEmoji on newlines, spaces and unknown characters keeps a bypassed
                // letter from attaching across a break.
                lastEmoji = null;
                continue;
            }

            if (c == ' ') {
                emojiText[num] = "\n    \n";
                num++;
                lastEmoji = null;
                continue;
            }

            EmojiWord emojiWord = findLetter(c + "");

            if (emojiWord == null) {
                log("unsupported character found : " + c + " (" + num + ")");
                emojiText[num] = "\n    \n";
                num++;
                lastEmoji = null;
                continue;
            }

            if (emojiWord.isBypassed()) {
                // a bypassed letter may be drawn as a sub-letter of the previous letter
                if (lastEmoji != null && lastEmoji.hasSubLetter(c + "")) {
                    emojiText[num - 1] = lastEmoji.renderWithLetter(emojiValue, c + "", 0);
                    log("subLetter generated : " + lastEmoji + " @ " + num);
                } else if (lastEmoji != null) {
                    // E.g. text "ab" where b is bypassed and not a sub-letter of a: slot 0 keeps
                    // a's art, byPassed[0] = b and byPassed[1] = a's value, and the second pass
                    // redraws slot 0 with side lines. With no previous letter, the bypassed slot
                    // stays null.
                    byPassedEmojiText[num - 1] = emojiWord;
                    byPassedEmojiText[num] = emojiValue;
                    log("byPassed skipped : " + emojiWord + " @ " + num);
                }
                num++;
                continue;
            }

            // emojiValue is set before rendering so a following bypassed letter reuses this letter's
            // value.
            emojiValue = emojiValues.get(numOfValsTakenForWord);

            emojiText[num] = emojiWord.render(emojiValue, 0);
            // Values advance one per rendered letter and wrap, e.g. [A, B, C] gives A, B, C, A for
            // four letters.
            numOfValsTakenForWord += 1;
            if (numOfValsTakenForWord >= emojiValues.size()) {
                numOfValsTakenForWord = 0;
            }

            // A null value entry acts as the end of the list, e.g. [A, B, null] cycles A, B, A, B.
            if (emojiValues.get(numOfValsTakenForWord) == null) {
                numOfValsTakenForWord = 0;
            }

            num++;
            lastEmoji = emojiWord;
        }

        // Side lines are applied only after every slot is rendered, so they sit on the final art
        // of slot i, including any sub-letter redraw.
        for (int i = 0; i < emojiText.length; i++) {
            if (byPassedEmojiText[i] != null) {
                // Only EmojiWord entries start a side-line draw; the string at i + 1 is the value
                // that goes with it.
                if (byPassedEmojiText[i] instanceof EmojiWord) {

                    log("byPass instance : " + i + " || " + byPassedEmojiText[i + 1]);

                    emojiText[i] = ((EmojiWord) byPassedEmojiText[i])
                            .addSideLines(emojiText[i],
                                    (String) byPassedEmojiText[i + 1]);
                }
            }
        }

        return emojiText;
    }

    /**
     * Cycles the value list across the whole text, one value per rendered letter, without
     * restarting at spaces or newlines; e.g. "ab c" with [X, Y] gives a X, b Y, a spacer, then c
     * X.
     */
    public String[] layoutOneEmojiPerLetter(String text, List<String> emojiValues) {

        String[] emojiText = new String[text.toCharArray().length];

        int currentEmojiIndex = 0;
        // The list must hold at least one value, because get(0) throws on an empty list.
        String emojiValue = emojiValues.get(currentEmojiIndex);
        int num = 0;
        EmojiWord lastEmoji = null;
        for (char c : text.toCharArray()) {

            if (c == '\n') {
                emojiText[num] = newlineMarker;
                ++num;
                lastEmoji = null;
                continue;
            }

            if (c == ' ') {
                emojiText[num] = "\n    \n";
                ++num;
                lastEmoji = null;
                continue;
            }

            EmojiWord emojiWord = findLetter(c + "");
            if (emojiWord == null) {
                log("unsupported character found : " + c + " (" + num + ")");
                emojiText[num] = "\n    \n";
                ++num;
                lastEmoji = null;
                continue;
            }

            // A bypassed letter never gets its own slot rendered. If the previous letter has it as
            // a sub-letter, the previous slot is redrawn with it, using emojiValue, the value that
            // letter used.
            if (emojiWord.isBypassed()) {
                // a bypassed letter may be drawn as a sub-letter of the previous letter
                if (lastEmoji != null && lastEmoji.hasSubLetter(c + "")) {
                    emojiText[num - 1] = lastEmoji.renderWithLetter(emojiValue, c + "", 0);
                    log("subLetter generated : " + lastEmoji + " @ " + num);
                }

                // The bypassed character's own slot is skipped and stays null.
                ++num;
                continue;
            }

            //Handle emoji index
            emojiValue = emojiValues.get(currentEmojiIndex);
            emojiText[num] = emojiWord.render(emojiValues.get(currentEmojiIndex), 0);
            ++num;
            // The index moves on only after a rendered letter, so spacers, unknown characters and
            // bypassed letters use up no value.
            ++currentEmojiIndex;
            if (currentEmojiIndex >= emojiValues.size()){
                currentEmojiIndex = 0;
            }

            // A null entry at the next index restarts the cycle from the first value.
            if (emojiValues.get(currentEmojiIndex) == null){
                currentEmojiIndex = 0;
            }

            lastEmoji = emojiWord;
        }

        return emojiText;
    }

    /**
     * Gives all letters of a word the same value and moves to the next value at the first space or
     * newline after a word. Letters render with 1 as the last argument, where the per-letter
     * layouts pass 0.
     */
    public String[] layoutOneEmojiPerWord(String text, List<String> emojiValues) {

        String[] emojiText = new String[text.toCharArray().length];
        // Stops runs of separators from advancing more than once; e.g. "hi  yo" with [A, B] gives
        // h and i A, then y and o B, despite the two spaces.
        boolean wordJustEnded = false;
        int currentEmojiIndex = 0;
        // Requires a non-empty list; this value is what a sub-letter uses if no letter has been
        // rendered yet.
        String emojiValue = emojiValues.get(currentEmojiIndex);
        int numOfValsTakenForWord = 0;
        int num = 0;
        EmojiWord lastEmoji = null;

        for (char c : text.toCharArray()) {

            if (c == '\n') {

                emojiText[num] = newlineMarker;
                num++;
                lastEmoji = null;
                if (!wordJustEnded) {
                    numOfValsTakenForWord += 1;
                    if (numOfValsTakenForWord >= emojiValues.size()) {
                        numOfValsTakenForWord = 0;
                    }

                    if (emojiValues.get(numOfValsTakenForWord) == null) {
                        numOfValsTakenForWord = 0;
                    }

                    // The same wrap and null-reset rules as the per-letter layouts apply to the
                    // word index.
                    wordJustEnded = true;
                }

                continue;
            }

            if (c == ' ') {
                emojiText[num] = "\n    \n";
                num++;
                lastEmoji = null;
                if (!wordJustEnded) {
                    numOfValsTakenForWord += 1;
                    if (numOfValsTakenForWord >= emojiValues.size()) {
                        numOfValsTakenForWord = 0;
                    }

                    if (emojiValues.get(numOfValsTakenForWord) == null) {
                        numOfValsTakenForWord = 0;
                    }

                    wordJustEnded = true;
                }
                continue;
            }

            EmojiWord emojiWord = findLetter(c + "");

            if (emojiWord == null) {
                log("unsupported character found : " + c + " (" + num + ")");
                emojiText[num] = "\n    \n";
                num++;
                lastEmoji = null;
                // Unknown characters and bypassed letters count as part of a word. So "a ? b" with
                // [A, B, C] gives a A, the first space moves to B, and the second space moves
                // again to C, so b gets C.
                wordJustEnded = false;
                continue;
            }

            if (emojiWord.isBypassed()) {
                // a bypassed letter may be drawn as a sub-letter of the previous letter
                if (lastEmoji != null && lastEmoji.hasSubLetter(c + "")) {
                    // The sub-letter redraw uses the current word's value and the same last
                    // argument of 1 as the word's letters.
                    emojiText[num - 1] = lastEmoji.renderWithLetter(emojiValue, c + "", 1);
                    log("subLetter generated : " + lastEmoji + " @ " + num);
                }
                num++;
                wordJustEnded = false;
                continue;
            }

            wordJustEnded = false;
            emojiValue = emojiValues.get(numOfValsTakenForWord);
            // Rendered with the value of the current word; the index is not advanced here.
            emojiText[num] = emojiWord.render(emojiValues.get(numOfValsTakenForWord), 1);
            num++;

            lastEmoji = emojiWord;
        }

        return emojiText;
    }

    /**
     * Passes the whole value list to each letter through renderWithValues with false as the last
     * argument; layoutRandom is the same apart from passing true. Neither calls get on the list,
     * so an empty list reaches renderWithValues rather than failing here.
     */
    public String[] layoutAllEmojiPerLetter(String text, List<String> emojiValues) {

        String[] emojiText = new String[text.toCharArray().length];

        int num = 0;
        EmojiWord lastEmoji = null;
        for (char c : text.toCharArray()) {

            if (c == '\n') {
                emojiText[num] = newlineMarker;
                num++;
                lastEmoji = null;
                continue;
            }

            if (c == ' ') {
                emojiText[num] = "\n    \n";
                num++;
                lastEmoji = null;
                continue;
            }

            EmojiWord emojiWord = findLetter(c + "");

            if (emojiWord == null) {
                log("unsupported character found : " + c + " (" + num + ")");
                emojiText[num] = "\n    \n";
                num++;
                lastEmoji = null;
                continue;
            }

            if (emojiWord.isBypassed()) {
                // a bypassed letter may be drawn as a sub-letter of the previous letter
                if (lastEmoji != null && lastEmoji.hasSubLetter(c + "")) {
                    emojiText[num - 1] = lastEmoji.renderWithValues(emojiValues, c + "", 0, false);
                    log("subLetter generated : " + lastEmoji + " @ " + num);
                }
                num++;
                continue;
            }

            // No value index is kept, so every letter receives the full list in the same order.
            emojiText[num] = emojiWord.renderWithValues(emojiValues, 0, false);
            num++;

            lastEmoji = emojiWord;
        }

        return emojiText;
    }

    /**
     * Same as layoutAllEmojiPerLetter, but passes true as the last argument of every
     * renderWithValues call, including sub-letter redraws.
     */
    public String[] layoutRandom(String text, List<String> emojiValues) {

        String[] emojiText = new String[text.toCharArray().length];

        EmojiWord lastEmoji = null;
        int num = 0;

        for (char c : text.toCharArray()) {

            if (c == '\n') {
                emojiText[num] = newlineMarker;
                num++;
                lastEmoji = null;
                continue;
            }

            if (c == ' ') {
                emojiText[num] = "\n    \n";
                num++;
                lastEmoji = null;
                continue;
            }

            EmojiWord emojiWord = findLetter(c + "");
            if (emojiWord == null) {
                log("unsupported character found : " + c + " (" + num + ")");
                emojiText[num] = "\n    \n";
                num++;
                lastEmoji = null;
                continue;
            }

            if (emojiWord.isBypassed()) {
                // a bypassed letter may be drawn as a sub-letter of the previous letter
                if (lastEmoji != null && lastEmoji.hasSubLetter(c + "")) {
                    emojiText[num - 1] = lastEmoji.renderWithValues(emojiValues, c + "", 0, true);
                    log("subLetter generated : " + lastEmoji + " @ " + num);
                }
                num++;
                continue;
            }

            emojiText[num] = emojiWord.renderWithValues(emojiValues, 0, true);
            num++;

            lastEmoji = emojiWord;
        }

        return emojiText;
    }

    /**
     * Only stores the flag in prefs; no reader of it is in this class.
     */
    public void setResizeGifBitmapToLowRes(boolean b) {
        AppUtils.setBooleanPref(context, "IS_RESIZE_GIF_BITMAP_TO_LOW_RES_ENABLED", b);
    }

    /**
     * The pref holds dp (default 30), converted to pixels on each call, e.g. 30 dp on a density
     * 2.0 screen gives 60 px.
     */
    public int getPaddingPerWordLayout() {
        int padding = AppUtils.getIntPref(this.context, "PADDING_TO_SET_FOR_PER_WORD_LAYOUT", 30);
        return AppUtils.dpToPx(this.context, padding);
    }

    public void setPaddingPerWordLayout(int value) {
        AppUtils.setIntPref(context, "PADDING_TO_SET_FOR_PER_WORD_LAYOUT", value);
    }

    /**
     * Delay passed with the repeated final frame in saveGif; default 1000.
     */
    public int getLastGifFrameDelay() {
        return AppUtils.getIntPref(context, "LAST_GIF_FRAME_DELAY", 1000);
    }

    public void setLastGifFrameDelay(int value) {
        AppUtils.setIntPref(context, "LAST_GIF_FRAME_DELAY", value);
    }

    /**
     * Delay for each regular frame in saveGif; default 40.
     */
    public int getNormalGifFrameDelay() {
        return AppUtils.getIntPref(context, "NORMAL_GIF_FRAME_DELAY", 40);
    }

    public void setNormalGifFrameDelay(int value) {
        AppUtils.setIntPref(context, "NORMAL_GIF_FRAME_DELAY", value);
    }

    /**
     * A stored 0, the default, means not set and picks a value by memory tier: 30, 18 or 6.
     * Setting 0 goes back to that automatic choice.
     */
    public int getThreadIndexLimit() {
        int limit = AppUtils.getIntPref(this.context, "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY", 0);
        if (limit == 0) {
            if (FbbApplication.hasLargeMemory) {
                limit = 30;
            } else if (FbbApplication.hasEnoughMemory) {
                limit = 18;
            } else {
                limit = 6;
            }
        }
        return limit;
    }

    public void setThreadIndexLimit(int value) {
        AppUtils.setIntPref(context, "THREAD_INDEX_LIMIT_FOR_CACHING_BITMAP_IN_MEMORY", value);
    }

    /**
     * True only if a trim was recorded within the last 15 days, i.e. 1000 * 60 * 60 * 24 * 15 =
     * 1,296,000,000 ms, which still fits in an int. Never trimmed (0) gives false.
     */
    public boolean isDiskCacheTrimmedRecently() {
        long lastRemovedAt = AppUtils.getLongPref(this.context,
                "EMOJI_WORDS_DISK_CACHE_LAST_REMOVED_AT", 0L);
        if (lastRemovedAt != 0) {
            long diff = new Date().getTime() - lastRemovedAt;
            if (diff <= 1000 * 60 * 60 * 24 * 15) {
                return true;
            }
        }
        return false;
    }

    /**
     * At most once per 15 days, deletes entries older than 12 hours from the emoji directory and
     * the cache folder, then records the time. This covers saved images, GIFs and their config
     * files alike.
     */
    public void trimDiskCache() {

        if (isDiskCacheTrimmedRecently()) {
            log("isDiskCacheTrimmingCheckedAlready: Checked already true");
            return;
        }

        // 12 hours = 43,200,000 ms; files last modified before now minus this are removed.
        long timeReduction = 1000 * 60 * 60 * 12;
        long timeStamp = new Date().getTime() - timeReduction;

        File diskDirectory = FbbFileSystem.getEmojiDirectory();
        File[] files = diskDirectory.listFiles();

        // listFiles is null when the directory is missing; a folder with 10 or fewer entries is
        // left as it is, e.g. 10 old files stay.
        if (files != null && files.length > 10) {
            for (File file : files) {
                long lastModified = file.lastModified();

                if (lastModified < timeStamp) {
                    log("This file should be deleted : " + file.getName() + " : " + lastModified);
                    // The result of delete is ignored, so a file that cannot be removed is simply
                    // left in place.
                    file.delete();
                }
            }
        }

        diskDirectory = FbbFileSystem.getCacheFolder(context);
        files = diskDirectory.listFiles();

        if (files != null && files.length > 10) {
            for (File file : files) {
                long lastModified = file.lastModified();

                if (lastModified < timeStamp) {
                    log("This file should be deleted : " + file.getName() + " : " + lastModified);
                    file.delete();
                }
            }
        }

        // The time is stored even when nothing was deleted, so the next trim is skipped for 15
        // days either way.
        AppUtils.setLongPref(context, "EMOJI_WORDS_DISK_CACHE_LAST_REMOVED_AT", new Date().getTime());
    }

    /**
     * Picks a target square from the animation granularity, the text length and the memory tier,
     * then lets computeScale derive the factor for the w by h frame. E.g. a letter-based animation
     * with 12 characters on an enough-memory device targets 700x700.
     */
    public float getScaleFactor(int w, int h, GifAnimation animation, String displayText) {
        ImageSize desiredSize = new ImageSize(700, 700);
        // Letter-based timing uses length breaks at more than 15 and more than 10; other timing
        // uses one break at more than 12.
        if (animation.getTimingType() == GifAnimation.Granularity.LETTER_BASED) {

            if (displayText.length() > 15) {
                if (FbbApplication.hasLargeMemory) {
                    desiredSize = new ImageSize(850, 850);
                } else if (FbbApplication.hasEnoughMemory) {
                    desiredSize = new ImageSize(650, 650);
                } else {
                    desiredSize = new ImageSize(450, 450);
                }
            } else if (displayText.length() > 10) {
                if (FbbApplication.hasLargeMemory) {
                    desiredSize = new ImageSize(950, 950);
                } else if (FbbApplication.hasEnoughMemory) {
                    desiredSize = new ImageSize(700, 700);
                } else {
                    desiredSize = new ImageSize(500, 500);
                }
            } else {
                if (FbbApplication.hasLargeMemory) {
                    desiredSize = new ImageSize(1000, 1000);
                } else if (FbbApplication.hasEnoughMemory) {
                    desiredSize = new ImageSize(750, 750);
                } else {
                    desiredSize = new ImageSize(550, 550);
                }
            }

        } else {
            if (displayText.length() > 12) {
                if (FbbApplication.hasLargeMemory) {
                    desiredSize = new ImageSize(900, 900);
                } else if (FbbApplication.hasEnoughMemory) {
                    desiredSize = new ImageSize(700, 700);
                } else {
                    desiredSize = new ImageSize(500, 500);
                }
            } else {
                if (FbbApplication.hasLargeMemory) {
                    desiredSize = new ImageSize(1000, 1000);
                } else if (FbbApplication.hasEnoughMemory) {
                    desiredSize = new ImageSize(800, 800);
                } else {
                    desiredSize = new ImageSize(600, 600);
                }
            }
        }

        // The double from computeScale is narrowed to float on return.
        double scaleFactorForDesiredSize = FileIconLoader.computeScale(w,
                h, desiredSize);

        log("displayText length : " + displayText.length());

        log("isConsideredVeryGoodPhone : " + FbbApplication.hasLargeMemory);
        log("isConsideredGoodPhone : " + FbbApplication.hasEnoughMemory);


        log("maxSize : " + desiredSize);
        log("scaleFactorForDesiredSize (" + w + ", " + h + ") : " + scaleFactorForDesiredSize);
        return (float) scaleFactorForDesiredSize;
    }

    /**
     * Every message is tagged with this class's simple name.
     */
    public void log(String message) {
        AppUtils.logEvent(getClass().getSimpleName(), message);
    }
}
