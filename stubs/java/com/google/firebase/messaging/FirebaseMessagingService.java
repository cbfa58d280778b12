// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase messaging, not served
// by a registry): the Service base the app's message service extends. Nothing delivers messages
// here; onMessageReceived runs when it is called.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
