package com.belrazo.meetsdk;

/**
 * A message of a meet's chat.
 */
public interface ChatMember {
    String getMessage();
}
