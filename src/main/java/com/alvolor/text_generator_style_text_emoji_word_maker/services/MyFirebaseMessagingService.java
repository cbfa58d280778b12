/*
 * Handles incoming Firebase messages. A notification body is only logged, while a data payload is
 * turned into JSON, held back for a random delay, and then read as an update. The update is built
 * from the erpUpdate field and handed to the update manager, and its notification is shown only
 * when the manager accepts it. Exceptions from parsing or handling are logged instead of thrown.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.services;

import com.alvolor.boilerplate.util.AppUtils;
import com.alvolor.text_generator_style_text_emoji_word_maker.storage.ErpUpdateManager;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.ErpUpdate;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        logMessage("onMessageReceived: " + remoteMessage);
        if (remoteMessage == null)
            return;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            logMessage("Notification Body: " + remoteMessage.getNotification().getBody());
            handleNotification(remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            logMessage("Data Payload: " + remoteMessage.getData().toString());

            try {
                // Parsing happens before the wait, so a payload that fails to parse is logged at
                // once with no delay.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                // wait a random time before handling the update
                int noOfMillisecondsToWait = AppUtils.randomInt(1000, 25000);
                logMessage("noOfMillisecondsToWait : " + noOfMillisecondsToWait);
                try {
                    Thread.sleep(noOfMillisecondsToWait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reached even when the sleep is interrupted, because that exception is caught and
                // printed locally.
                handleDataMessage(json);
            } catch (Exception e) {
                logMessage("Exception: " + e.getMessage());
            }
        }
    }

    private void handleNotification(String messageBody) {
        logMessage("handleNotification :" + messageBody);

    }

    private void handleDataMessage(JSONObject json) {
        logMessage("handleDataMessage json: " + json.toString());

        try {
            JSONObject erpUpdateJson = json.getJSONObject("erpUpdate");
            ErpUpdate erpUpdate = ErpUpdate.fromJson( erpUpdateJson);
            long erpUpdateId = erpUpdate.getId();
            // The manager judges validity from the id, the parsed object and the raw JSON; only a
            // true result leads to the notification.
            boolean isValidErpUpdate = ErpUpdateManager.getInstance(getApplicationContext()).applyErpUpdate(erpUpdateId, erpUpdate, erpUpdateJson);
            logMessage("isValidErpUpdate : " + isValidErpUpdate);
            if(isValidErpUpdate) {
                erpUpdate.showNotificationWhenReady(getApplicationContext());
            }
        } catch (JSONException e) {
            logMessage("Json Exception: " + e.getMessage());
        } catch (Exception e) {
            logMessage("Exception: " + e.getMessage());
        }
    }

    /**
     * The tag comes from the runtime class, so a subclass would log under its own name.
     */
    public void logMessage(String message) {
        AppUtils.logEvent(getClass().getSimpleName(), message);
    }

}
