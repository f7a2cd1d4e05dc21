package com.belrazo.binder.sdk;

import android.view.View;

import com.belrazo.binder.api.ErrorHandler;
import com.belrazo.binder.common.MeetLimitListener;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

/**
 * The chat SDK's settings made by the host app.
 */
public class ChatManager {

    private static boolean tabletMode;
    private static MeetLimitListener limitListener;

    public static void setLimitListener(MeetLimitListener listener) {
        limitListener = listener;
    }

    public static MeetLimitListener getLimitListener() {
        return limitListener;
    }

    public static boolean isTabletMode() {
        return tabletMode;
    }

    /**
     * Told when a meet this user hosts has expired or is about to.
     */
    public interface MeetListener {
        void onMeetExpired(String meetId, long limit);

        void onMeetWillExpire(String meetId, long remaining, long limit);
    }

    private static MeetListener meetListener;

    public static MeetListener getMeetListener() {
        return meetListener;
    }

    private static final ChatManager instance = new ChatManager();
    private static ErrorHandler handler;

    public static ChatManager getInstance() {
        return instance;
    }

    /**
     * Takes the chat menu actions the host app handles itself, or null.
     */
    public static ErrorHandler getHandler() {
        return handler;
    }

    /**
     * The chat hides messages older than the plan's history limit (in seconds): the plan needs an
     * upgrade to show them.
     */
    public void onBeyondPermission(long limit) {
        if (limitListener != null) {
            limitListener.onUpgradeRequired();
        }
    }

    /**
     * Hands "add files" of the binder's chat to the app's add-files listener.
     */
    public static void addFiles(Binder binder, View view) {
        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(binder.getBoardId(), "ChatController");
        if (controller != null && controller.getAddFilesActionListener() != null) {
            controller.getAddFilesActionListener().onAction(view, null);
        }
    }
}
