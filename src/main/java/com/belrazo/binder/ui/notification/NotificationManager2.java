package com.belrazo.binder.ui.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.belrazo.binder.ui.app.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's notifications: a push message's is tagged by its chat's board id or its meet's session
 * key (with the time it was sent); its filters tell which are outdated, and its ring listener hears
 * a meet's ring start, its handling and its end.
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
     * The session key of the meet ringing.
     */
    private String currentSession;

    public static NotificationManager2 getInstance() {
        return instance;
    }

    /**
     * A meet starts ringing, or (null) its ring ends; a ring handled first is told to the listener
     * by cancelNotification.
     */
    public void setCurrentSession(String sessionKey) {
        String ended = currentSession;
        currentSession = sessionKey;
        if (meetRingListener == null) {
            return;
        }
        if (ended != null && !ended.equals(sessionKey)) {
            meetRingListener.onMeetRingEnded(ended);
        }
        if (sessionKey != null && !sessionKey.equals(ended)) {
            meetRingListener.onMeetRingStarted(sessionKey);
        }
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

    /**
     * Drops the notifications of a chat (its board id) or a meet (its session key): the meet's
     * ring, if it rings, is handled, and its invite is cancelled.
     */
    public void cancelNotification(String sessionKey) {
        if (sessionKey == null) {
            return;
        }
        dropOutdated(sessionKey, System.currentTimeMillis());
        if (meetRingListener != null) {
            if (sessionKey.equals(currentSession)) {
                meetRingListener.onMeetRingHandled(sessionKey);
            }
            meetRingListener.onCancelMeet(sessionKey);
        }
    }

    /**
     * Drops the shown notifications that a filter finds outdated, and those of the session key
     * older than the timestamp.
     */
    public void dropOutdated(String sessionKey, long timestamp) {
        NotificationManager nm = (NotificationManager) AppResources.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        StatusBarNotification[] shown = nm.getActiveNotifications();
        for (NotificationFilter filter : filters) {
            List<StatusBarNotification> outdated = new ArrayList<>(filter.getOutdatedNotifications(shown));
            for (StatusBarNotification sbn : shown) {
                if (filter.isOlderThan(sbn, sessionKey, timestamp)) {
                    outdated.add(sbn);
                }
            }
            for (StatusBarNotification sbn : outdated) {
                nm.cancel(sbn.getTag(), sbn.getId());
            }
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
