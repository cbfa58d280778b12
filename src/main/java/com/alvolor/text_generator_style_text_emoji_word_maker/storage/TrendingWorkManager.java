/*
 * Keeps one shared store of trending works fetched from the server page by page, along with the
 * category and caption lists used to filter them, which are cached in shared preferences.
 * fetchFirstPage sends the filters. When it succeeds, it resets the accumulated list and paging
 * counters, refreshes the cached categories and captions if the response carries new ones, then
 * applies any profile data in the response to app-wide settings. fetchNextPage reuses the filters
 * remembered by the first page, and hasNextPage stays false until a first page has reported a page
 * count. The class also finds a category or caption for typed text, supplies base text templates,
 * and trims old files from the trending disk cache at most once every fifteen days.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.storage;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.BaseAsyncTask;
import com.alvolor.boilerplate.util.FbbApi;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.boilerplate.util.UserRegistrationManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.animations.GifAnimation;
import com.alvolor.text_generator_style_text_emoji_word_maker.models.CustomFontLanguage;
import com.alvolor.text_generator_style_text_emoji_word_maker.share.ShareHelper;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.Category;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.TrendingWork;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained through getInstance; the private constructor makes all callers share one list of works
 * and one paging state.
 */
public class TrendingWorkManager {

    /**
     * onSuccess receives only the items of the page just parsed, while the running total across
     * pages lives in trendingWorks. categoriesChanged is true when a first-page response replaced
     * the cached categories or captions.
     */
    public interface TrendingCallback {
        void onSuccess(ArrayList<TrendingWork> trendingWorks, int totalCount, int pageCount, boolean categoriesChanged);
        void onError(String message);
    }

    /**
     * Created lazily by getInstance and never reset, so the context passed on the first call is
     * the one the manager keeps.
     */
    static public TrendingWorkManager instance;

    /**
     * Grows with each parsed page and is cleared only when a first page succeeds.
     */
    ArrayList<TrendingWork> trendingWorks = new ArrayList<>();
    /**
     * Zero-based, while the server's pageIndex is one-based; fetchNextPage converts in both
     * directions.
     */
    int currentPageIndex = 0;
    int totalNumberOfRows = 0;
    int totalNumberOfPages = 0;
    /**
     * Filters from the last successful fetchFirstPage response, reused by fetchNextPage; null
     * until then.
     */
    ArrayList<Category> selectedCategories;
    ArrayList<String> selectedCaptions;
    boolean showOnlyVerifiedPosts;

    public Context context;
    /**
     * Filled by loadCategories and loadCaptions during construction, so findItem can iterate them
     * without null checks; reloads clear and refill these same list objects.
     */
    ArrayList<Category> categories;
    ArrayList<String> captions;

    private TrendingWorkManager(Context context) {
        // An Activity is swapped for the application context so the long-lived singleton does not
        // hold on to a screen that may be destroyed.
        this.context = (context instanceof Activity) ? context.getApplicationContext() : context;
        initCacheDirectories();
    }

    private void initCacheDirectories() {

        try {
            File trendingWorksPath = FbbFileSystem.getTrendingDirectory();
            if (!trendingWorksPath.exists()) {
                trendingWorksPath.mkdirs();
            }
            // A .nomedia file makes Android's media scanner skip the folder, so cached trending
            // files do not show up in gallery apps.
            File nomedia = new File(trendingWorksPath.getAbsolutePath(), ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These run even if directory setup threw, because the try block covers only the file
        // work.
        loadCategories();
        loadCaptions();
    }

    /**
     * Once an instance exists it is returned as is and the context argument is ignored.
     */
    static public TrendingWorkManager getInstance(Context context) {
        if (null != instance) {
            return instance;
        } else {
            instance = new TrendingWorkManager(context);
            return instance;
        }
    }

    /**
     * Searches in four passes and returns the first hit: an exact case-insensitive caption, then
     * an exact case-insensitive category name, then category names containing the lowercased,
     * trimmed text, then captions containing it. The result is a String caption, a Category, or
     * null. For example, with a category named Love Quotes and no matching caption, typing love
     * fails both exact passes and returns that category in the third pass.
     */
    public Object findItem(String lookupText) {
        for (String caption : captions) {
            if (caption.equalsIgnoreCase(lookupText)) {
                return caption;
            }
        }

        for (Category category : categories) {
            if (category.getName().equalsIgnoreCase(lookupText)) {
                return category;
            }
        }

        // The exact passes compare the untrimmed text, so input with surrounding spaces can only
        // match in the substring passes below.
        String lookupTextLowerCased = lookupText.toLowerCase().trim();
        for (Category category : categories) {
            if (category.getName().toLowerCase().indexOf(lookupTextLowerCased) != -1) {
                return category;
            }
        }

        for (String caption : captions) {
            if (caption.toLowerCase().indexOf(lookupTextLowerCased) != -1) {
                return caption;
            }
        }

        return null;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    /**
     * Reads the categories JSON from preferences, seeding the preference from the bundled asset
     * the first time so later loads and server updates share one source. The list object is
     * cleared and refilled rather than replaced, so a reference obtained from getCategories sees
     * the new contents. If the JSON does not parse as an array, the list stays empty.
     */
    public void loadCategories() {
        if (null == categories)
            categories = new ArrayList<>();

        categories.clear();

        String trendingCategoriesJson = AppUtils.getStringPref(context, "TRENDING_WORK_CATEGORIES_JSON_SHARED_PREFS_2", null);
        if (TextUtils.isEmpty(trendingCategoriesJson)) {
            trendingCategoriesJson = AppUtils.readAssetAsString(context, "trendingWorkCategories.json");
            AppUtils.setStringPref(context, "TRENDING_WORK_CATEGORIES_JSON_SHARED_PREFS_2", trendingCategoriesJson);
        }

        try {
            JSONArray categoryArray = new JSONArray(trendingCategoriesJson);
            categories.addAll(parseCategories(categoryArray));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An entry that fails to parse is skipped on its own. Duplicates, as judged by Category's
     * equals, keep only their first occurrence.
     */
    private ArrayList<Category> parseCategories(JSONArray values) {
        ArrayList<Category> returnValues = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            try {
                Category categoryItem = (Category.fromJson(values.getJSONObject(i)));
                if (false == returnValues.contains(categoryItem)) {
                    returnValues.add(categoryItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnValues;
    }

    public ArrayList<String> getCaptions() {
        return captions;
    }

    public void loadCaptions() {
        if (null == captions)
            captions = new ArrayList<>();

        captions.clear();
        String trendingCaptions = AppUtils.getStringPref(context, "TRENDING_WORK_KEYWORDS_CSV_SHARED_PREFS", null );

        if (TextUtils.isEmpty(trendingCaptions)) {
            trendingCaptions = AppUtils.readAssetAsString(context, "mostUsedCaptions.csv");
            AppUtils.setStringPref(context, "TRENDING_WORK_KEYWORDS_CSV_SHARED_PREFS", trendingCaptions);
        }

        String[] trendingCaptionItems = trendingCaptions.split("@@");
        for (String captionItem : trendingCaptionItems) {
            if (captions.contains(captionItem))
                continue;

            captions.add(captionItem);
        }
    }

    /**
     * With 3 pages and currentPageIndex 1 this is true; at index 2 it is false. Before any first
     * page totalNumberOfPages is 0, so the check is 0 < -1 and fails, which makes fetchNextPage
     * return null.
     */
    public boolean hasNextPage() {
        return currentPageIndex < (totalNumberOfPages - 1);
    }

    /**
     * Returns null when there is no further page; otherwise returns the request task, whose result
     * callback updates the paging fields and appends to trendingWorks.
     */
    public FbbApi.FormApiTask fetchNextPage(TrendingCallback callback) {
        if (!hasNextPage()) {
            return null;
        }

        return FbbApi.startFormRequest(new FbbApi.ObjectApiCallback() {
            @Override
            public void onObjectResult(JSONObject result) {
                try {
                    JSONObject pager = result.getJSONObject("pager");
                    // The server reports a one-based index, so after requesting page 2 this stores
                    // 1.
                    currentPageIndex = pager.getInt("pageIndex") - 1;
                    totalNumberOfRows = pager.getInt("totalNumberOfRows");
                    totalNumberOfPages = pager.getInt("totalNumberOfPages");

                    ArrayList<TrendingWork> currentPageItems = parseTrendingWorks(result.getJSONArray("trendingWorks"));
                    trendingWorks.addAll(currentPageItems);
                    callback.onSuccess(currentPageItems, totalNumberOfRows, totalNumberOfPages, false);
                } catch (JSONException e) {
                    // A response missing any pager or list field is only printed here, so the
                    // caller gets neither onSuccess nor onError for it.
                    e.printStackTrace();
                }
                logMessage("onApiRequestDone :" + result);
            }

            @Override
            public void onError(String errorString) {
                logMessage("onApiRequestError :" + errorString);
                callback.onError(errorString);
            }

            @Override
            public void onComplete(String message) { logMessage("onApiRequestAlways :" + message); }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();
                // For example, after the first page currentPageIndex is 0, so this asks for page
                // 2.
                params.put("pageIndex", currentPageIndex + 1 + 1); //currentPageIndex is already zero-based.
                params.put("pageSize", 20);
                params.put("showOnlyVerifiedPosts", showOnlyVerifiedPosts);

                // selectedCategories and selectedCaptions are set by a successful fetchFirstPage,
                // and hasNextPage keeps this request from being built before then.
                if(selectedCategories.size() > 0) {
                    List<String> categoryIds = new ArrayList<>();
                    for(Category category: selectedCategories){
                        categoryIds.add("" + category.getId());
                    }

                    // Ids are sent as one comma-separated string, for example 3,7 for two selected
                    // categories.
                    params.put("categories", TextUtils.join(",", categoryIds));
                }

                if(selectedCaptions.size() > 0) {
                    params.put("captions", TextUtils.join(",", selectedCaptions));
                }

                return params;
            }

            @Override
            public FbbApi.ApiRequestType getRequestType() {
                return FbbApi.ApiRequestType.GET_TRENDING_WORKS;
            }

        });
    }

    public ArrayList<TrendingWork> getTrendingWorks() {
        return trendingWorks;
    }

    /**
     * The filters are captured by the callback and copied into the fields only when a response
     * arrives, so a failed request leaves the previous filters and paging state untouched.
     */
    public FbbApi.FormApiTask fetchFirstPage(final ArrayList<Category> categories, final ArrayList<String> captions, final boolean showOnlyVerifiedPosts, final TrendingCallback callback) {
        return FbbApi.startFormRequest(new FbbApi.ObjectApiCallback() {

            @Override
            public void onObjectResult(JSONObject result) {
                selectedCategories = categories;
                selectedCaptions = captions;

                TrendingWorkManager.this.showOnlyVerifiedPosts = showOnlyVerifiedPosts;

                // A new first page restarts paging and discards works gathered under the old
                // filters.
                currentPageIndex = 0;
                trendingWorks.clear();
                try {

                    JSONObject pager = result.getJSONObject("pager");
                    totalNumberOfRows = pager.getInt("totalNumberOfRows");
                    totalNumberOfPages = pager.getInt("totalNumberOfPages");

                    ArrayList<TrendingWork> currentPageItems = parseTrendingWorks(result.getJSONArray("trendingWorks"));
                    trendingWorks.addAll(currentPageItems);

                    boolean categoriesChanged = false;
                    JSONArray categoriesArray;
                    // A non-empty categories array replaces the cached JSON and reloads the shared
                    // list; an empty or absent array keeps the current categories.
                    if(result.has("categories") &&  ( (categoriesArray = result.getJSONArray("categories")).length() > 0)) {
                        categoriesChanged = true;
                        AppUtils.setStringPref(context, "TRENDING_WORK_CATEGORIES_JSON_SHARED_PREFS_2", categoriesArray.toString());
                        loadCategories();
                    }

                    JSONArray captionsArray;
                    if(result.has("mostUsedCaptions") &&  ( (captionsArray = result.getJSONArray("mostUsedCaptions")).length() > 0)) {
                        ArrayList<String> mostUsedCaptions = new ArrayList<>();
                        for (int i = 0; i < captionsArray.length(); i++) {
                            mostUsedCaptions.add(captionsArray.getString(i));
                        }

                        // Joined with @@, the separator loadCaptions splits on, and then reloaded
                        // into the shared list.
                        AppUtils.setStringPref(context, "TRENDING_WORK_KEYWORDS_CSV_SHARED_PREFS", TextUtils.join("@@", mostUsedCaptions));
                        loadCaptions();

                        // A caption refresh is reported through the same flag as a category
                        // refresh.
                        categoriesChanged = true;
                    }

                    // The callback runs before profile data is applied, and an exception while
                    // applying it is caught below without affecting the result already delivered.
                    callback.onSuccess(currentPageItems, totalNumberOfRows, totalNumberOfPages, categoriesChanged);
                    applyProfileData(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorString) {
                callback.onError(errorString);
            }

            @Override
            public void onComplete(String message) {
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();
                UserRegistrationManager settings = UserRegistrationManager.getInstance(context);
                // Unlike fetchNextPage, this reads the method arguments, because the fields are
                // not updated until a response arrives.
                params.put("pageIndex", 1);
                params.put("pageSize", 20);
                params.put("showOnlyVerifiedPosts", showOnlyVerifiedPosts);

                if(categories.size() > 0) {
                    List<String> categoryIds = new ArrayList<>();
                    for(Category category: categories){
                        categoryIds.add("" + category.getId());
                    }

                    params.put("categories", TextUtils.join(",", categoryIds));
                }

                if(captions.size() > 0) {
                    params.put("captions", TextUtils.join(",", captions));
                }

                // Device credentials are added only for registered users. The profile-data request
                // and its version and token fields are added only when no sync is in progress.
                if(settings.isUserRegistered()) {
                    params.put("deviceUniqueId", settings.getDeviceUniqueId());
                    params.put("deviceSecret", settings.getDeviceSecret());
                    params.put("deviceRegistrationCode", String.valueOf(settings.getUserRowId()));
                    params.put("getLatestProfileData", !FbbApplication.isSyncing());
                    if(!FbbApplication.isSyncing()) {
                        try {
                            params.put("latestProfileDataLastSyncedAt", FbbApplication.getLastSyncTime(context));
                            params.put("currentTextStylesVersion", TextStyleManager.getInstance(context).getVersion());
                            params.put("currentEmojiWordsVersion", EmojiTextManager.getInstance(context).getVersion());
                            params.put("firebaseToken", FirebaseInstanceId.getInstance().getToken());
                            if (settings.hasFacebookUser()) {
                                params.put("facebookUserId", settings.getFacebookUserId());
                            } else {
                                // -1 is sent when no Facebook user is linked.
                                params.put("facebookUserId", -1);
                            }
                        } catch (Exception e) {
                            // A failure in any of these lookups keeps the fields added before it
                            // and drops the rest, but the request is still sent.
                            e.printStackTrace();
                        }
                    }
                }
                // Keep the device secret out of the log
                JSONObject loggedParams = new JSONObject(params.toString());
                loggedParams.remove("deviceSecret");
                logMessage("Sending 1st page req : " + loggedParams);
                return params;
            }

            @Override
            public FbbApi.ApiRequestType getRequestType() {
                return FbbApi.ApiRequestType.GET_TRENDING_WORKS;
            }
        });
    }

    /**
     * Copies settings from the profileData object of a first-page response into preferences and
     * managers. The outer applyProfileData calls this class's applyProfileData directly instead of
     * executing the task, so on that path the work runs on the thread that delivered the response.
     */
    private static class ProfileSyncTask extends BaseAsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return applyProfileData((String[])objects);
        }

        Context context;
        JSONObject rootJson;
        JSONObject profileJson;

        UserRegistrationManager settings;

        /**
         * Throws JSONException when profileData is absent or not an object; the caller checks for
         * the key first.
         */
        public ProfileSyncTask(Context context, JSONObject rootJson) throws JSONException {
            this.context = context;
            this.rootJson = rootJson;
            this.profileJson = rootJson.getJSONObject("profileData");
            this.settings = UserRegistrationManager.getInstance(context);
        }

        @Override
        protected Executor getExecutor() {
            // When the task is executed, its background work goes to the shared parallel executor.
            return ExecutorHolder.parallelExecutor;
        }

        /**
         * Each setting is applied only when its key is present, so a response that omits a key
         * leaves the stored value unchanged. Any exception stops the remaining steps and is only
         * printed, while settings applied earlier in the method stay applied.
         */
        protected String applyProfileData(String... params) {
            try {

                if (profileJson != null) {
                    logMessage("profileData inside async task : " + profileJson);

                    if ((profileJson.has("visitWebsiteForRDWText") && !profileJson.isNull("visitWebsiteForRDWText"))) {
                        String visitWebsiteForRDWText = profileJson.getString("visitWebsiteForRDWText");
                        AppUtils.setStringPref(context, "VISIT_WEBSITE_FOR_RDW_TEXT", visitWebsiteForRDWText);
                    }

                    if (profileJson.has("resetSyncDataFromServerTimeouts")) {
                    }

                    // Every CustomFontLanguage constant reads its own entries from the same
                    // profile object.
                    CustomFontLanguage[] allCustomLanguages = CustomFontLanguage.values();
                    for (CustomFontLanguage customLanguage : allCustomLanguages) {
                        customLanguage.applyFromJson(context, profileJson);
                    }

                    if (profileJson.has("isCustomFontLanguageEnabled_") && profileJson.has("normalGifFrameDelay")) {
                        EmojiTextManager.getInstance(context).setNormalGifFrameDelay(profileJson.getInt("normalGifFrameDelay"));

                    }

                    if (profileJson.has("newEmojiWordsJsonConfiguration")) {
                        EmojiTextManager.getInstance(context).saveConfigJson(profileJson.getJSONObject("newEmojiWordsJsonConfiguration"));
                    }

                    if (profileJson.has("sleepTimeoutForMainWhileLoop_Gif")) {
                        GifAnimation.saveTimeout(context, profileJson.getInt("sleepTimeoutForMainWhileLoop_Gif"));
                    }

                    if (profileJson.has("newTextStylesConfiguration")) {
                        TextStyleManager.getInstance(context).saveStyles(profileJson.getJSONObject("newTextStylesConfiguration"));
                    }

                    if (profileJson.has("newBaseTextTemplates")) {
                        saveBaseTextTemplates(context, profileJson.getString("newBaseTextTemplates"));
                    }

                    if (profileJson.has("isResizeGifBitmapToLowResEnabled")) {
                        EmojiTextManager.getInstance(context).setResizeGifBitmapToLowRes(profileJson.getBoolean("isResizeGifBitmapToLowResEnabled"));

                    }
                    if (profileJson.has("paddingBottomToSetForPerWordLayout")) {
                        EmojiTextManager.getInstance(context).setPaddingPerWordLayout(profileJson.getInt("paddingBottomToSetForPerWordLayout"));

                    }
                    if (profileJson.has("lastGifFrameDelay")) {
                        EmojiTextManager.getInstance(context).setLastGifFrameDelay(profileJson.getInt("lastGifFrameDelay"));

                    }
                    if (profileJson.has("normalGifFrameDelay")) {
                        EmojiTextManager.getInstance(context).setNormalGifFrameDelay(profileJson.getInt("normalGifFrameDelay"));

                    }

                    if (profileJson.has("threadIndexLimitForCachingBitmapInMemory")) {
                        EmojiTextManager.getInstance(context).setThreadIndexLimit(profileJson.getInt("threadIndexLimitForCachingBitmapInMemory"));

                    }
                    if (profileJson.has("watermarkText")) {
                        EmojiTextManager.getInstance(context).setWatermarkText(profileJson.getString("watermarkText"));

                    }

                    if (profileJson.has("isInterstitialRemoved")) {
                        settings.setInterstitialRemoved(profileJson.getBoolean("isInterstitialRemoved"));
                    }

                    if (profileJson.has("isWatermarkRemoved")) {
                        settings.setWatermarkRemoved(profileJson.getBoolean("isWatermarkRemoved"));
                    }

                    if (profileJson.has("isBlankTextFragmentRemoved")) {
                        settings.setBlankTextFragmentRemoved(profileJson.getBoolean("isBlankTextFragmentRemoved"));
                    }

                    if (profileJson.has("shareMessageToAppend")) {
                        ShareHelper.setShareMessage(context, profileJson.getString("shareMessageToAppend"));
                    }

                    if (profileJson.has("disableEndasysInAboutUs")) {
                        // optBoolean uses the fallback true only when the present value cannot be
                        // read as a boolean.
                        AppUtils.setBooleanPref(context, "disableEndasysInAboutUs", profileJson.optBoolean("disableEndasysInAboutUs", true));
                    }

                    if (profileJson.has("primarySupportPhoneNumber")) {
                        AppUtils.setSupportPhoneNumber(context, profileJson.optString("primarySupportPhoneNumber", ""));
                    }

                    if (profileJson.has("secondarySupportPhoneNumber")) {
                        AppUtils.setSecondarySupportPhoneNumber(context, profileJson.optString("secondarySupportPhoneNumber", ""));
                    }
                }

                // Version details come from the root response, not from profileData. When they are
                // missing or null the stored version info is set to null.
                if ((rootJson.has("latestAppVersionDetails") && !rootJson.isNull("latestAppVersionDetails"))) {
                    JSONObject newVerDetails = rootJson.getJSONObject("latestAppVersionDetails");
                    logMessage("New latestAppVersionDetails Available : " + newVerDetails);
                    FbbApplication.setVersionChangeInfo(newVerDetails);
                } else {
                    logMessage("App already using latest version");
                    FbbApplication.setVersionChangeInfo(null);
                }

                logMessage("profile data inside async task last line");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Only responses that include profileData mark a sync as started and apply settings. The
     * settings work runs synchronously here, inside the response callback.
     */
    private void applyProfileData(JSONObject rootJson) throws JSONException {
        if (rootJson.has("profileData")) {
            FbbApplication.markSyncStarted(context);
            ProfileSyncTask task = new ProfileSyncTask(context, rootJson);
            task.applyProfileData();
        }
    }

    /**
     * Stores the templates as one comma-separated string that getBaseTextTemplates splits back
     * apart.
     */
    public static void saveBaseTextTemplates(Context context, String newBaseTextTemplates) {
        AppUtils.setStringPref(context, "BASE_TEXT_TEMPLATE_CSV", newBaseTextTemplates);
    }

    /**
     * Returns the saved templates when present, otherwise the built-in defaults. The saved string
     * is split on commas, so one template cannot hold a comma; for example, a saved value of ♡,I ♡
     * U yields two templates.
     */
    public String[] getBaseTextTemplates() {
        String[] defaultTemplates = new String[]{
                "♡",
                "♡ Love ♡ ",
                " I ♡ U ",
                "◇",
                " I\n♡ LOVE ♡ \nYOU",
                "♡ LOVE ♡ \n♡ 4ever ♡",
                "MY ♡ HEART",
                "♡ MY LIFE",
                "DO ◇ LIVE\n◇HAPPY◇",
                "◇ FAITH ◇\n◇ HOPE ◇\n   ♡ LOVE ♡\n♡ LETTERS ♡"
        };

        String textTemplateCsv = AppUtils.getStringPref(context, "BASE_TEXT_TEMPLATE_CSV", null);
        try {
            if (!TextUtils.isEmpty(textTemplateCsv)) {
                return textTemplateCsv.split(",");

            } else {
                return defaultTemplates;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return defaultTemplates;
        }
    }

    /**
     * Each item is parsed with the flag set to false. An item that fails to parse is skipped
     * rather than aborting the page, so a page can yield fewer items than the server listed.
     */
    private ArrayList<TrendingWork> parseTrendingWorks(JSONArray trendingWorksJson) {
        ArrayList<TrendingWork> returnValues = new ArrayList<>();
        for (int i = 0; i < trendingWorksJson.length(); i++) {
            try {
                returnValues.add(TrendingWork.fromJson(trendingWorksJson.getJSONObject(i), false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return returnValues;
    }

    /**
     * Static so the nested ProfileSyncTask can log without a manager reference; every message is
     * tagged with this class's simple name.
     */
    static void logMessage(String message) {
        AppUtils.logEvent(TrendingWorkManager.class.getSimpleName(), message);
    }

    /**
     * A stored time of 0 means no trim has run yet. 1296000000 ms is 15 days (15 × 86,400,000), so
     * a trim 10 days ago returns true and one 20 days ago returns false.
     */
    public boolean isDiskCacheTrimmedRecently() {
        long lastRemovedAtLong = AppUtils.getLongPref(context, "TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT", 0);
        if (lastRemovedAtLong == 0) {
            return false;
        }

        Date now = new Date();
        Date lastRemovedAt = new Date(lastRemovedAtLong);

        //Trimmed less than 15 days ago
        if ((now.getTime() - lastRemovedAt.getTime()) <= 1296000000L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletion happens only when the folder holds more than 10 entries; with 10 or fewer nothing
     * is removed. The trim time is saved either way, so the folder is not looked at again for 15
     * days.
     */
    public void trimDiskCache() {
        if (isDiskCacheTrimmedRecently()) {
            logMessage("isDiskCacheTrimmingCheckedAlready: Checked already true");
        } else {
            // Files older than 12 hours are removed
            long cutOffTime = new Date().getTime() - 43200000L;
            File trendingCacheDirectory = FbbFileSystem.getTrendingDirectory();

            File[] files = trendingCacheDirectory.listFiles();

            if(null != files && files.length > 10) {
                //There are some files which needs cleanup
                for (File item : files) {
                    // For example, a file last modified 13 hours ago is older than the cutoff and
                    // is removed, while one from 11 hours ago stays.
                    if (item.lastModified() < cutOffTime) {
                        //This is too old file, we should remove it
                        logMessage("This file should be deleted : " + item.getName() + " : " + item.lastModified());
                        item.delete();
                    }
                }
            }

            AppUtils.setLongPref(context, "TRENDING_WORKS_DISK_CACHE_LAST_REMOVED_AT", new Date().getTime());
        }
    }
}
