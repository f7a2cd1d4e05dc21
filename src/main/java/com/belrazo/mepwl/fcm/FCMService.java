package com.belrazo.mepwl.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.notification.MEPNotificationActivity;

/**
 * The meeting invite (MIA) notification of a push message, one per meeting.
 */
public class FCMService {

    static int getNotificationId(String meetingId) {
        return meetingId == null ? 0 : meetingId.hashCode();
    }

    /**
     * A tap opens MEPNotificationActivity with the push message's extras.
     */
    static void showNormalMia(Context context, Intent intent) {
        int id = getNotificationId(intent.getStringExtra("session_key"));
        Intent tap = MEPNotificationActivity.createIntent(context);
        tap.putExtras(intent);
        PendingIntent pending = PendingIntent.getActivity(context, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.wl_meeting_invitation))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build();
        NotificationManagerCompat.from(context).notify(id, notification);
    }

    static void cancelNotification(Context context, String meetingId) {
        NotificationManagerCompat.from(context).cancel(getNotificationId(meetingId));
    }
}
