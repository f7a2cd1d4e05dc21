package com.belrazo.meetsdk;

import java.util.List;

/**
 * The chat of a meet.
 */
public interface MeetProvider {

    interface ChatParams {
        void onMessagesUpdated(MeetProvider provider, List<ChatMember> messages);

        void onMessagesReceived(MeetProvider provider, List<ChatMember> messages);
    }

    /**
     * Sends a message to the meet's chat; target names who it is for, or null for everyone.
     */
    void sendMessage(String target, String message);
}
