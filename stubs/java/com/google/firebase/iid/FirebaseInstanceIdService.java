// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase instance id, not served by
// a registry): the Service base the app's token service extends. Nothing delivers token events here;
// onTokenRefresh runs when it is called.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
