package com.belrazo.binder.ui.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.belrazo.binder.ui.app.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's notifications: those of a meet carry the meet's session key as their tag.
 */
public class NotificationManager2 {

    /**
     * Tells which of the shown notifications are outdated.
     */
    public interface NotificationFilter {
        boolean isOlderThan(StatusBarNotification sbn, String sessionKey, long timestamp);

        List<StatusBarNotification> getOutdatedNotifications(StatusBarNotification[] notifications);
    }

    /**
     * Hears the ringing of meet invitations.
     */
    public interface MeetRingListener {
        void onCancelMeet(String meetingId);

        void onMeetRingHandled(String meetingId);

        void onMeetRingStarted(String meetingId);

        void onMeetRingEnded(String meetingId);
    }

    private static final NotificationManager2 instance = new NotificationManager2();
    private final List<NotificationFilter> filters = new ArrayList<>();
    private MeetRingListener meetRingListener;

    /**
     * The session key of the meet ringing or running; its notifications are not shown.
     */
    private String currentSession;

    public static NotificationManager2 getInstance() {
        return instance;
    }

    public void setCurrentSession(String sessionKey) {
        currentSession = sessionKey;
    }

    public void addListener(NotificationFilter filter) {
        if (!filters.contains(filter)) {
            filters.add(filter);
        }
    }

    public void setMeetRingListener(MeetRingListener listener) {
        meetRingListener = listener;
    }

    public void clearAll() {
        NotificationManager nm = (NotificationManager) AppResources.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }

    public void cancelNotification(String tag) {
        NotificationManager nm = (NotificationManager) AppResources.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && tag != null) {
            nm.cancel(tag, 0);
        }
    }

    /**
     * The binder on screen; its notifications are not shown. Null when none is.
     */
    private String activeBinderId;

    public void setActiveBinderId(String binderId) {
        activeBinderId = binderId;
    }
}
