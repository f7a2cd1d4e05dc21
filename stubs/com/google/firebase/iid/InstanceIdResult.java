package com.google.firebase.iid;

/** Stands in for Firebase's InstanceIdResult (firebase-iid, not served here). */
public interface InstanceIdResult {
    String getToken();
}
