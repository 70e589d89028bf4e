// Stand-in for Firebase Cloud Messaging: the service the app extends to get push messages. There is
// no push server here; the device and the tests build a RemoteMessage and call onMessageReceived.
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
