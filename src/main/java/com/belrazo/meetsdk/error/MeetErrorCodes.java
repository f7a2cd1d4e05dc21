package com.belrazo.meetsdk.error;

import com.belrazo.meetsdk.MeetError;
import com.belrazo.mxcb.CbController;

/**
 * Builds MeetError values.
 */
public class MeetErrorCodes {

    public static MeetError create(int code) {
        return create(code, null);
    }

    public static MeetError create(final int code, final String message) {
        return new MeetError() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String toString() {
                return "MeetError{code=" + code + ", message=" + message + "}";
            }
        };
    }

    /**
     * A co-browse error keeps the controller's value as its code and its name as the message.
     */
    public static MeetError fromCbError(CbController.CbErrorCode error) {
        return error == null ? null : create(error.getValue(), error.name());
    }
}
