/*
 * Models one update entry parsed from JSON: its title and text, the action it leads to (an app's
 * Play Store page or a website), app version and date limits, and a thumbnail. fromJson reads the
 * fields and requires the action's target key only for the matching type; the constructor resolves
 * the thumbnail URL against FbbApi.erpUrl. The thumbnail is fetched once into a PNG named by id,
 * and later loads read that file. showNotificationWhenReady loads the thumbnail on a pool thread,
 * then posts a notification that opens MainActivity with this id, using a bundled image when no
 * thumbnail loads.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.trending;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.alvolor.boilerplate.fileicons.FileIconLoader;
import com.alvolor.boilerplate.image.BitmapCache;
import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.boilerplate.util.FbbApi;
import com.alvolor.boilerplate.util.FbbFileSystem;
import com.alvolor.boilerplate.util.ImageSize;
import com.alvolor.text_generator_style_text_emoji_word_maker.R;
import com.alvolor.text_generator_style_text_emoji_word_maker.activities.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ErpUpdate {

    protected long id;
    protected ActionType type;
    protected String thumbnailUrl;
    protected String title;
    protected String description;
    protected String actionText;
    /**
     * fromJson sets clickTime, shownTime, lastOpened and dismissedTime to -1.
     */
    protected long clickTime;
    protected long shownTime;
    protected long dismissedTime;
    protected long lastOpened;
    protected String appPackageName;
    protected JSONObject thumbnailJson;
    protected ImageSize imageSize;
    protected boolean isDismissed;
    protected boolean doActionDirectly;
    protected String websiteLink;
    protected int minVersionCode;
    protected int maxVersionCode;
    protected long maxDateMillis;
    protected TimingMethod timingMethod;

    public long getId() {
        return id;
    }
    public ActionType getType() { return type; }
    public String getActionText() {
        return actionText;
    }
    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
    public String getAppPackageName() { return appPackageName; }
    public String getWebsiteLink() { return websiteLink; }
    public long getMaxDateMillis() { return maxDateMillis; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public File getThumbnailDir() { return FbbFileSystem.getErpUpdatesDirectory(); }
    public File getThumbnailFile() { return new File(FbbFileSystem.getErpUpdatesDirectory().getAbsolutePath(), getThumbnailFileName()); }
    /**
     * Named from the id, e.g. "thumb_42.png"; entries with the same id share one file.
     */
    public String getThumbnailFileName() {return "thumb_" + id + ".png";}

    /**
     * If thumbnailJson has no "url", the exception is logged and thumbnailUrl stays null while
     * every other field is already set.
     */
    public ErpUpdate(long id, ActionType type, String title, String description, String actionText,
                     long clickTime, String appPackageName, String websiteLink,
                     long shownTime, long lastOpened, long dismissedTime, int minVersionCode,
                     int maxVersionCode, long maxDateMillis, boolean isDismissed, JSONObject thumbnailJson,
                     TimingMethod timingMethod, boolean doActionDirectly) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.actionText = actionText;
        this.clickTime = clickTime;
        this.shownTime = shownTime;
        this.appPackageName = appPackageName;
        this.websiteLink = websiteLink;
        this.lastOpened = lastOpened;
        this.dismissedTime = dismissedTime;
        this.minVersionCode = minVersionCode;
        this.maxVersionCode = maxVersionCode;
        this.maxDateMillis = maxDateMillis;
        this.isDismissed = isDismissed;
        this.doActionDirectly = doActionDirectly;
        this.timingMethod = timingMethod;
        try {
            parseThumbnail(thumbnailJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void parseThumbnail(JSONObject thumbnailJson) throws JSONException {
        this.thumbnailJson = thumbnailJson;
        // The JSON url is appended to FbbApi.erpUrl unchanged.
        this.thumbnailUrl = FbbApi.erpUrl + thumbnailJson.getString("url");
    }

    /**
     * Equal by id to another ErpUpdate or to a Long of the same value; any other argument, null
     * included, is logged and then throws RuntimeException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ErpUpdate) {
            return ((ErpUpdate)obj).getId() == this.getId();
        } else if (obj instanceof Long) {
            return this.getId() == ((Long) obj).longValue();
        }
        logMessage("ErpUpdate equals, this should not happen");
        throw new RuntimeException("ErpUpdate equals, this should not happen : " + this + ",, " + obj);
    }
    @Override
    public String toString() {
        return id + " --- " + description + " --  -- " + title + " ,, " + imageSize + " ,, " + type + " ,, " + maxDateMillis;
    }

    /**
     * Creates the directory first so the stream can open; the PNG goes to the id-named file, a
     * failed open is only logged, and the stream is closed in finally.
     */
    public void saveThumbnail(Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            getThumbnailDir().mkdirs();
            File file = getThumbnailFile();
            out = new FileOutputStream(file.getAbsolutePath());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try{
                if (out != null) {
                    out.close();
                }
            } catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocking: downloads only when the id-named file is missing, saves the result, then loads the
     * icon from that file at 512 size. A download IOException returns null; a null bitmap is not
     * saved, and FileIconLoader is still asked for the absent file.
     */
    public Bitmap loadThumbnail(Context context) {
        if (!getThumbnailFile().exists()) {
            try {
                Bitmap bitmap = BitmapCache.loadBitmap(getThumbnailUrl());
                if (bitmap != null) saveThumbnail(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        logMessage("Getting getThumbnailSync for " + getThumbnailFile().getAbsolutePath());
        return FileIconLoader.loadIcon(context, getThumbnailFile(), true, FileIconLoader.IconSizes.size512);

    }

    /**
     * Runs loadThumbnail on AsyncTask.THREAD_POOL_EXECUTOR, so several thumbnails can load at once
     * instead of queuing on the serial executor. The result reaches the callback on the main
     * thread, onIconLoaded or onNoIcon for null, unless the task was cancelled.
     */
    public void loadThumbnailAsync(final Context context, final FileIconLoader.Callback callback) {
        new android.os.AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                return loadBitmapInBackground(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onBitmapLoaded(bitmap);
            }
            protected Bitmap loadBitmapInBackground(String... params) {
                return loadThumbnail(context);
            }
            protected void onBitmapLoaded(Bitmap bitmap) {
                if (!isCancelled()) {
                    if (bitmap != null)
                        callback.onIconLoaded(bitmap);
                    else
                        callback.onNoIcon();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The title comes from getTitle and the text from getDescription. HTML is stripped only
     * in the expanded text. A null bitmap falls back to a bundled drawable.
     */
    protected void showNotification(Context context, Bitmap bitmap) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
        bigStyle.setBigContentTitle(getTitle());
        bigStyle.setSummaryText(Html.fromHtml(getDescription()).toString());
        bigStyle.bigPicture(bitmap == null ? AppUtils.decodeResource(context, R.drawable.img_mtm_large) : bitmap);

        Intent targetIntent = new Intent(context, MainActivity.class);
        // MainActivity reads this extra to find which update was tapped.
        targetIntent.putExtra("INCOMING_ERP_UPDATE_ID", getId());
        // The update's id is the request code, so each update's notification keeps a PendingIntent
        // that carries its own id.
        PendingIntent openAppIntent = PendingIntent.getActivity(context, (int) getId(), targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification is only posted on a channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so this runs on every
            // notification.
            manager.createNotificationChannel(new android.app.NotificationChannel("erp_updates",
                    context.getString(R.string.erp_update_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "erp_updates");
        builder.setContentTitle(getTitle())
                .setContentText(getDescription())
                .setStyle(bigStyle)
                .setSound(soundUri) // This sets the sound to play
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setAutoCancel(true)
                .setOngoing(false);
        builder.setContentIntent(openAppIntent);
        Notification notification = builder.build();
        // The id doubles as the notification id, so posting the same update again replaces its
        // earlier notification; the int cast keeps only the low 32 bits.
        manager.notify((int) getId(), notification);
    }
    /**
     * If the thumbnail fails, the notification still goes out, with the bundled picture.
     */
    public void showNotificationWhenReady(final Context context) {
        loadThumbnailAsync(context, new FileIconLoader.Callback() {
            @Override
            public void onIconLoaded(Bitmap bitmap) {
                showNotification(context, bitmap);
            }

            @Override
            public void onNoIcon() {
                logMessage("onFileIconLoadingError, showing notification without id");
                showNotification(context, null);
            }
        });
    }

    public enum ActionType {
        OPEN_CUSTOM_APP_IN_PLAY_STORE,
        OPEN_CUSTOM_WEBSITE_IN_BROWSER,
        OTHER;
        /**
         * Matches case-insensitively against the toString texts: "open custom website in browser"
         * gives OPEN_CUSTOM_WEBSITE_IN_BROWSER, and any other string gives OTHER.
         * fromString(toString()) returns the same constant for all three.
         */
        public static ActionType fromString(String value) {
            switch (value.toUpperCase()) {
                case "OPEN CUSTOM APP IN PLAY STORE":
                    return OPEN_CUSTOM_APP_IN_PLAY_STORE;
                case "OPEN CUSTOM WEBSITE IN BROWSER":
                    return OPEN_CUSTOM_WEBSITE_IN_BROWSER;
            }
            return OTHER;
        }
        @Override
        public String toString() {
            switch (this) {
                case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                    return "Open Custom App In Play Store";
                case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                    return "Open Custom Website In Browser";
                case OTHER:
                    return "Other";
            }
            return null;
        }
    }
    public enum TimingMethod {
        DEFAULT;
        /**
         * The switch has no cases, so every string maps to DEFAULT.
         */
        public static TimingMethod fromString(String value) {
            switch (value.toUpperCase()) {
            }
            return DEFAULT;
        }
        @Override
        public String toString() {
            switch (this) {
                case DEFAULT:
                    return "DEFAULT";
            }
            return null;
        }
    }


    /**
     * Requires id, type, title, description, primaryActionText, both version codes,
     * maxDateInUtcMilliseconds and thumbnailImage, each throwing JSONException when missing;
     * timingMethod and doActionDirectly are optional. Only the chosen action type makes its target
     * key required, and OTHER requires neither. isDismissed starts false.
     */
    public static ErpUpdate fromJson(JSONObject json) throws JSONException {
        ActionType type = ActionType.fromString(json.getString("type"));
        TimingMethod timingMethod = TimingMethod.fromString(json.optString("timingMethod", "DEFAULT"));

        String appPackageName = null;
        String websiteLink = null;

        switch (type) {
            case OPEN_CUSTOM_APP_IN_PLAY_STORE:
                appPackageName = json.getString("appPackageNameToOpen");
                break;
            case OPEN_CUSTOM_WEBSITE_IN_BROWSER:
                websiteLink = json.getString("websiteLinkToOpen");
                break;
        }
        return new ErpUpdate(json.getLong("id"), type, json.getString("title"), json.getString("description"),
                json.getString("primaryActionText"),
                -1L, appPackageName, websiteLink, -1, -1, -1, json.getInt("minimumAppVersionCode"),
                json.getInt("maximumAppVersionCode"), json.getLong("maxDateInUtcMilliseconds"),
                false, json.getJSONObject("thumbnailImage"), timingMethod, json.optBoolean("doActionDirectly", false));
    }

    public boolean shouldActionDirectly() { return doActionDirectly; }


    public static void logMessage(String message) {
        AppUtils.logEvent("ErpUpdate", message);
    }
}
