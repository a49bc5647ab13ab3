// Stand-in for com.google.firebase:firebase-messaging (not served here): the service that the FCM intent
// (com.google.firebase.MESSAGING_EVENT) starts; each intent's extras become a RemoteMessage for onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder(getPackageName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Unlike the library, every extra, reserved keys included, becomes data.
            for (String key : extras.keySet()) builder.addData(key, String.valueOf(extras.get(key)));
        }
        onMessageReceived(builder.build());
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
