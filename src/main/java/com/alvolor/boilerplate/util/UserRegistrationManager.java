/*
 * Registers this device with the backend once and keeps the returned identity and feature flags in
 * the default SharedPreferences through AppUtils. registerUserIfNeeded checks for the stored
 * registration JSON and otherwise calls registerUser, which sends device details through
 * FbbApi.startFormRequest. On success, saveUserRegistration stores the row id, secret, unique id,
 * full response and synced app version. checkAndSyncAppVersion later compares the installed
 * version name with that synced value and calls updateAppVersionOnServer when they differ, which
 * rewrites the synced value on success. A lazily created shared instance holds only an
 * application-level context.
 */
package com.alvolor.boilerplate.util;

import static com.alvolor.boilerplate.util.AppUtils.getBooleanPref;
import static com.alvolor.boilerplate.util.AppUtils.getLongPref;
import static com.alvolor.boilerplate.util.AppUtils.getStringPref;
import static com.alvolor.boilerplate.util.AppUtils.logEvent;
import static com.alvolor.boilerplate.util.AppUtils.setBooleanPref;
import static com.alvolor.boilerplate.util.AppUtils.setLongPref;
import static com.alvolor.boilerplate.util.AppUtils.setStringPref;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.alvolor.boilerplate.util.FbbApi.ApiRequestType;
import com.alvolor.boilerplate.util.FbbApi.FormApiTask;
import com.alvolor.boilerplate.util.FbbApi.ObjectApiCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationManager {
    /**
     * Created on the first getInstance call. Later calls return it and ignore their context
     * argument.
     */
    private static UserRegistrationManager instance = null;
    Context context;

    public UserRegistrationManager(Context context) {
        // An Activity is replaced by its application context, so the static instance does not keep
        // a finished screen in memory. Other context types are stored as given.
        this.context = (context instanceof Activity ? ((Activity) context).getApplicationContext() : context);
    }

    public static UserRegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserRegistrationManager(context);
        }
        return instance;

    }

    /**
     * Any exception from the settings lookup produces "mockid_" plus a random number, so each
     * failing call can return a different id.
     */
    public String getAndroidId() {
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            androidId = "mockid_" + AppUtils.randomInt(10000, Integer.MAX_VALUE);
        }
        return androidId;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getModel() {
        return Build.MODEL;
    }


    public String getBrand() {
        return Build.BRAND;
    }

    /**
     * This getter and the two below return null or -1 until saveUserRegistration has stored a
     * response.
     */
    public String getDeviceSecret() {
        return getStringPref(context, "DEVICE_SECRET", null);
    }

    public String getDeviceUniqueId() {
        return getStringPref(context, "DEVICE_UNIQUE_ID", null);
    }

    public long getUserRowId() {
        return getLongPref(context, "USER_ROW_ID", -1);
    }

    /**
     * Only the full registration JSON is checked. It is written after the three id values in
     * saveUserRegistration.
     */
    public boolean isUserRegistered() {
        return getStringPref(context, "USER_REGISTRATION_DETAILS", null) != null;
    }

    /**
     * Returns true when a request was started and false when already registered. In the false case
     * the callback is never called.
     */
    public boolean registerUserIfNeeded(final RegistrationCallback callback) {
        final boolean result;
        if (isUserRegistered()) {
            result = false;
        } else {
            registerUser(callback);
            result = true;
        }
        return result;
    }

    public FormApiTask registerUser(final RegistrationCallback callback) {
        // callback is called without a null check, so it must be non-null. A response missing
        // rowId, secret or uniqueId raises JSONException, which is reported through
        // callback.onError.
        return FbbApi.startFormRequest(new ObjectApiCallback() {
            @Override
            public void onObjectResult(JSONObject result) {
                logMessage("registerUser onApiRequestDone : " + result);
                try {
                    saveUserRegistration(result);
                    callback.onSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(e.toString());
                }
            }

            @Override
            public void onError(String errorMessage) {
                logMessage("registerUser onApiRequestError : " + errorMessage);
                callback.onError(errorMessage);
            }

            @Override
            public void onComplete(String message) {
                logMessage("registerUser onApiRequestAlways ");
            }

            @Override
            public ApiRequestType getRequestType() {
                return ApiRequestType.REGISTER_DEVICE;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                // The four device fields go in first. Version and network type sit in a try, so a
                // failure there leaves those keys out but still sends the request. Both version
                // keys get the current version name.
                JSONObject params = new JSONObject();
                params.put("androidVersionNo", getSdkVersion());
                params.put("brandName", getBrand());
                params.put("androidId", getAndroidId());
                params.put("modelNo", getModel());

                try {
                    String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    params.put("appVersionDuringInstall", version);
                    params.put("currentAppVersion", version);
                    params.put("networkType", NetworkType.getCurrentNetworkType(context).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                logMessage("Sending config : " + params.toString());
                return params;
            }
        });
    }

    private void saveUserRegistration(JSONObject detailsJson) throws JSONException {
        // All three values are read before anything is written, so a missing key throws with
        // nothing stored.
        long rowId = detailsJson.getLong("rowId");
        String secret = detailsJson.getString("secret");
        String uniqueId = detailsJson.getString("uniqueId");
        setLongPref(context, "USER_ROW_ID", rowId);
        setStringPref(context, "DEVICE_SECRET", secret);
        setStringPref(context, "DEVICE_UNIQUE_ID", uniqueId);
        setStringPref(context, "USER_REGISTRATION_DETAILS", detailsJson.toString());

        // Saving the current version as synced stops checkAndSyncAppVersion from sending an update
        // right after registration.
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            setStringPref(context, "SYNCED_CURRENT_APP_VERSION", version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void checkAndSyncAppVersion(AppVersionCallback callback) {
        try {
            if (!isUserRegistered()) {
                logMessage("checkAndSyncCurrentAppVersionWithServer skipping user Not Registered : " + getUserRowId());
            } else {
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                final String currentVersion = packageInfo.versionName;
                // If no synced version was ever stored, "1.0" is assumed. Versions are compared
                // ignoring case. The callback runs only when a request is sent, so it is not
                // called when the user is unregistered or the versions match, and any exception
                // here is just printed.
                final String syncedVersion = getStringPref(context, "SYNCED_CURRENT_APP_VERSION", "1.0");
                logMessage("checkAndSyncCurrentAppVersionWithServer : " + currentVersion + "," + syncedVersion);
                if (!currentVersion.equalsIgnoreCase(syncedVersion)) {
                    updateAppVersionOnServer(callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FormApiTask updateAppVersionOnServer(final AppVersionCallback callback) {
        // On any object result, the installed version is stored as synced before onSuccess runs;
        // the response body is only logged.
        return FbbApi.startFormRequest(new ObjectApiCallback() {
            @Override
            public void onObjectResult(JSONObject result) {
                logMessage("updateUserRegistrationCurrentAppVersion onApiRequestDone : " + result);
                try {
                    final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    final String currentVersion = packageInfo.versionName;
                    setStringPref(context, "SYNCED_CURRENT_APP_VERSION", currentVersion);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                callback.onSuccess();
            }

            @Override
            public void onError(String errorMessage) {
                logMessage("updateUserRegistrationCurrentAppVersion onApiRequestError : " + errorMessage);
                callback.onError(errorMessage);
            }

            @Override
            public void onComplete(String message) {
                logMessage("updateUserRegistrationCurrentAppVersion onApiRequestAlways ");
            }

            @Override
            public ApiRequestType getRequestType() {
                return ApiRequestType.UPDATE_CURRENT_APP_VERSION_IN_ERP;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("deviceUniqueId", getDeviceUniqueId());
                String version = null;
                try {
                    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // If the version lookup fails, the concatenation sends the text "null".
                params.put("currentAppVersion", "" + version);
                return params;
            }
        });
    }

    /**
     * This flag and the two below default to false until set, and live only on this device.
     */
    public boolean isInterstitialRemoved() {
        return getBooleanPref(context, "IS_INTERSTITIAL_REMOVED_FOR_DEVICE", false);
    }

    public void setInterstitialRemoved(boolean isRemoved) {
        setBooleanPref(context, "IS_INTERSTITIAL_REMOVED_FOR_DEVICE", isRemoved);
    }

    public boolean isWatermarkRemoved() {
        return getBooleanPref(context, "IS_WATERMARK_REMOVED_FOR_DEVICE", false);
    }

    public void setWatermarkRemoved(boolean isRemoved) {
        setBooleanPref(context, "IS_WATERMARK_REMOVED_FOR_DEVICE", isRemoved);
    }

    public boolean isBlankTextFragmentRemoved() {
        return getBooleanPref(context, "IS_BLANK_TEXT_FRAGMENT_REMOVED", false);
    }

    public void setBlankTextFragmentRemoved(boolean isRemoved) {
        setBooleanPref(context, "IS_BLANK_TEXT_FRAGMENT_REMOVED", isRemoved);
    }

    public boolean hasFacebookUser() {
        // Returns true for any non-empty stored string, even one that is not valid JSON.
        String facebookUserId = getStringPref(context, "FACEBOOK_USER_DETAILS", null);
        return !TextUtils.isEmpty(facebookUserId);
    }

    public String getFacebookUserId() {
        String facebookUserId = null;
        // Returns null when nothing is stored, when the JSON does not parse, or when it has no
        // "id".
        String detailsStr = getStringPref(context, "FACEBOOK_USER_DETAILS", null);
        if (!TextUtils.isEmpty(detailsStr)) {
            try {
                JSONObject details = new JSONObject(detailsStr);
                facebookUserId = details.optString("id", null);
            } catch (JSONException e) {
                // do nothing
            }
        }
        return facebookUserId;
    }

    public boolean isTemplateAdmin() {
        // Only the presence of the marker file in FbbFileSystem's root directory matters; its
        // contents are never read. isTrendingAdmin works the same with its own file.
        File file = new File(FbbFileSystem.getRootDirectory(), "templateAdmin.per");
        return file.exists();
    }

    public boolean isTrendingAdmin() {
        File file = new File(FbbFileSystem.getRootDirectory(), "trendingAdmin.per");
        return file.exists();
    }

    public static void logMessage(String msg) {
        logEvent("UserRegistrationManager", msg);
    }

    /**
     * onSuccess follows a stored registration. onError receives either the API's error message or
     * a JSONException's text.
     */
    public interface RegistrationCallback {
        void onSuccess();

        void onError(String errorMessage);
    }

    public interface AppVersionCallback {
        void onSuccess();

        void onError(String errorMessage);
    }
}
