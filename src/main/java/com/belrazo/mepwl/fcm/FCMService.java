/*
 * Turns each push message into a notification. onMessageReceived copies the message data into an
 * Intent's extras. A meeting invite is handed to the registrar, which calls showNormalMia later;
 * any other message first has NotificationManager2 drop outdated notifications for its key and is
 * then shown at once.
 */
package com.belrazo.mepwl.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.notification.MEPNotificationActivity;

import java.util.Map;

/**
 * The app's push service: the push host hands it each message. A meeting invite (MIA) is shown
 * after a delay, one notification per meeting; another message is shown at once, tagged
 * "<chat id or session key>_<sent time>", once the outdated notifications are dropped.
 */
public class FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Intent intent = new Intent();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        String sessionKey = intent.getStringExtra("session_key");
        if ("MIA".equals(intent.getStringExtra("action_loc_key"))) {
            // The registrar is the app listener WLApplication sets at start-up; when it is null
            // the invite is not shown.
            FcmRegistrar registrar = (FcmRegistrar) MepClientInternal.getAppListener();
            if (registrar != null) {
                registrar.scheduleNormalMia(getNotificationId(sessionKey), intent);
            }
            return;
        }
        // E.g. chat_id "c1" sent at 5000 gives the tag "c1_5000", so each message gets its own
        // notification; with neither extra the key is null and the tag starts with "null".
        String key = intent.hasExtra("chat_id") ? intent.getStringExtra("chat_id") : sessionKey;
        NotificationManager2.getInstance().dropOutdated(key, message.getSentTime());
        show(getApplicationContext(), key + "_" + message.getSentTime(), 0, intent, getString(R.string.New_Message));
    }

    static int getNotificationId(String meetingId) {
        // Meeting ids with the same hash share one id, so their invites replace each other.
        return meetingId == null ? 0 : meetingId.hashCode();
    }

    static void showNormalMia(Context context, Intent intent) {
        show(context, null, getNotificationId(intent.getStringExtra("session_key")), intent,
                context.getString(R.string.wl_meeting_invitation));
    }

    /**
     * A tap opens MEPNotificationActivity with the push message's extras.
     */
    private static void show(Context context, String tag, int id, Intent intent, String text) {
        Intent tap = MEPNotificationActivity.createIntent(context);
        tap.putExtras(intent);
        // The request code follows the tag or id so different notifications keep separate pending
        // intents; FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        PendingIntent pending = PendingIntent.getActivity(context, tag == null ? id : tag.hashCode(), tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build();
        // A later notify with the same tag and id replaces this one; invites use a null tag and
        // the meeting's id, which keeps one per meeting.
        NotificationManagerCompat.from(context).notify(tag, id, notification);
    }

    static void cancelNotification(Context context, String meetingId) {
        // Cancels by id with no tag, so it reaches only the tag-less invite notifications, not the
        // tagged message ones.
        NotificationManagerCompat.from(context).cancel(getNotificationId(meetingId));
    }
}
