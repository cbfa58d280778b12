/*
 * A process-wide singleton that accepts an ErpUpdate only when it is newer than the stored version
 * and not past its deadline. An accepted update's JSON and version go into preferences and the
 * object is cached in memory. getErpUpdate returns the cached object or rebuilds it from the
 * stored JSON, so it survives restarts.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.storage;

import android.app.Activity;
import android.content.Context;

import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.ErpUpdate;

import org.json.JSONException;
import org.json.JSONObject;

public class ErpUpdateManager {

    public static ErpUpdateManager instance;


    public Context context;
    ErpUpdate erpUpdate = null;


    private ErpUpdateManager(Context context){
        // An Activity is swapped for its application context so the long-lived singleton does not
        // hold an activity.
        this.context = context instanceof Activity ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used; later calls ignore the argument.
     */
    public static ErpUpdateManager getInstance(Context context){

        if(instance != null){
            return instance;
        }

        instance = new ErpUpdateManager(context);

        return instance;
    }

    public boolean applyErpUpdate(long version, ErpUpdate update, JSONObject json){

        boolean result = true;

        // The stored version defaults to 1. On a fresh install version 1 is rejected and version 2
        // is accepted.
        if(getErpUpdateVersion() >= version){
            logMessage("Ignoring Erp Update due to version getCurrentErpUpdateVersion : " + getErpUpdateVersion() + " | latestVersion : " + version);
            result = false;
        } else {

            long deviceTimeIst = System.currentTimeMillis();
            long maxDeviceTimeIst = update.getMaxDateMillis();


            logMessage(" time diff : currentDeviceTime - " + deviceTimeIst + " , maxDeviceTime - " + maxDeviceTimeIst);

            // A current time equal to the deadline still passes; only a strictly later time
            // rejects the update.
            if (deviceTimeIst > maxDeviceTimeIst) {
                logMessage("Ignoring erp update since it's old");
                result = false;
            }else{

                // The raw JSON is stored rather than the object, and getErpUpdate parses it back
                // on demand.
                AppUtils.setStringPref(context, "LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY", json.toString());
                setErpUpdateVersion(version);
                this.erpUpdate = update;
                result = true;
            }
        }

        return result;
    }

    public ErpUpdate getErpUpdate() {

        if(erpUpdate == null) {
            String erpUpdateDataStr = AppUtils.getStringPref(context, "LATEST_ERP_UPDATE_DATA_SHARED_PREFS_KEY", null);

            if (erpUpdateDataStr != null) {
                try {
                    // If parsing fails, erpUpdate stays null, null is returned, and the next call
                    // tries parsing again.
                    erpUpdate = ErpUpdate.fromJson(new JSONObject(erpUpdateDataStr));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return erpUpdate;
    }

    public long getErpUpdateVersion(){
        return AppUtils.getLongPref(context, "ERP_UPDATES_VERSION_SHARED_PREFS_KEY", 1L);
    }

    public void setErpUpdateVersion(long version){
        AppUtils.setLongPref(context, "ERP_UPDATES_VERSION_SHARED_PREFS_KEY", version);
    }


    public void logMessage(String message) {
        AppUtils.logEvent(getClass().getSimpleName(), message);
    }
}
