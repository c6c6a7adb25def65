/*
 * Stand-in for Firebase Cloud Messaging's service (push delivery can't be had here, and the real
 * package's token half can't run): a plain Service whose onMessageReceived gets each message that
 * is delivered to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * There is no onNewToken here, unlike Firebase's class.
 */
public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
