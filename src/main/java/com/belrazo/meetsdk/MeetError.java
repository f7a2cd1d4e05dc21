package com.belrazo.meetsdk;

/**
 * Error of a meet operation: a code (see MeetErrorCodes) and a message.
 */
public interface MeetError {
    int getCode();

    String getMessage();
}
