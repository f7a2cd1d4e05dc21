package com.google.firebase.messaging;

/** Stands in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging, not served here). */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** Nothing starts by itself here: the token is made when it is asked for. */
    public void setAutoInitEnabled(boolean enabled) {
    }
}
