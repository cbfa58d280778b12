/*
 * Handles a Firebase token refresh: it reads the new token, saves it to private preferences, logs
 * it, and sends a local broadcast with the token as an extra. It then subscribes to a topic at
 * most once. A boolean preference guards the subscription, so later refreshes and other callers
 * skip it after it has succeeded once.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.alvolor.boilerplate.util.AppUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Fetching the generated registration token.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        logMessage("onTokenRefresh: ");
        // Saving reg id to shared preferences
        storeRegistrationId(refreshedToken);

        sendRegistrationToServer(refreshedToken);

        // Notify UI that registration has completed
        Intent registrationComplete = new Intent("fcm_registrationComplete");
        // Receivers registered for fcm_registrationComplete read the new token from the "token"
        // extra.
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(MyFirebaseInstanceIDService.this).sendBroadcast(registrationComplete);

        subscribeToTopicsIfNecessary(getApplicationContext());
    }

    /**
     * Can be called from outside the service with any context; after one subscribe call returns
     * without throwing, every later call only logs.
     */
    public static void subscribeToTopicsIfNecessary(Context context) {
        if(AppUtils.getBooleanPref(context, "is_topics_subscribed-erp_update", false)) {
            logMessage("FCM : subscribeToTopicsIfNecessary already subscribed");
        } else {
            try {
                logMessage("FCM : subscribeToTopic doing ");
                FirebaseMessaging.getInstance().subscribeToTopic("erp_update_global");
                // The flag is set only after subscribeToTopic returns, so if it throws the flag
                // stays false and the next call tries again.
                AppUtils.setBooleanPref(context, "is_topics_subscribed-erp_update", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the token to the event log through logMessage and does nothing else.
     */
    private void sendRegistrationToServer(String token) {
        logMessage("sendRegistrationToServer: " + token);
    }

    /**
     * Overwrites any earlier value stored under regId in the fcm_ah_firebase preferences file.
     */
    private void storeRegistrationId(String token) {
        // commit() writes synchronously, so the token is on disk before the broadcast goes out.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("fcm_ah_firebase", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        editor.commit();
    }

    /**
     * Static so that the static subscribe helper can use it; every entry is tagged with this
     * class's simple name.
     */
    public static void logMessage(String message) {
        AppUtils.logEvent(MyFirebaseInstanceIDService.class.getSimpleName(), message);
    }

}
