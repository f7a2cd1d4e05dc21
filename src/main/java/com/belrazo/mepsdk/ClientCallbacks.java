package com.belrazo.mepsdk;

import com.belrazo.mepsdk.data.MEPChat;

/**
 * Callbacks an app may give the SDK client.
 */
public class ClientCallbacks {

    /**
     * Resends a pending invitation for the app: the chat and the relation's sequence.
     */
    public interface ResendInviteCallback {
        void onResendInvite(MEPChat chat, long relationSequence);
    }
}
