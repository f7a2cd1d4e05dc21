package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stands in for Firebase Cloud Messaging's FirebaseInstanceId (firebase-iid, not served here; push
 * messaging is an outside host): one token per install, kept until it is deleted.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        final String current = token;
        return new Task<>(() -> current, null);
    }

    public synchronized void deleteInstanceId() {
        token = null;
    }
}
