package com.belrazo.binder.ui.notification;

import android.content.Intent;

import com.belrazo.mepsdk.MeetSdk;

/**
 * Handles a tapped meeting invite (MIA) notification: the user joins the meeting it is for.
 */
public class NotificationHandler {

    public static void handleNotification(Intent intent) {
        MeetSdk.joinMeet(intent.getStringExtra("session_key"), null);
    }
}
