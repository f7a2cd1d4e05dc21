package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.model.User;

/**
 * A member of a chat as the SDK hands it to the app's listeners.
 */
public interface ChatMember extends User {
}
