package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging, not served
 * here; push messaging is an outside host): the service the manifest declares for
 * com.google.firebase.MESSAGING_EVENT, to which the push host hands each message it delivers.
 */
public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
