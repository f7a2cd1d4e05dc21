package com.belrazo.mepsdk;

/**
 * Errors the SDK's front door reports through ApiCallback.onError, with the codes of
 * MepClientInternal.toSdkErrorCode.
 */
public enum MEPError {
    MEPPermissionError(102, "Permission denied"),
    MEPNotLinkedError(103, "Not linked"),
    MEPObjectNotFoundError(105, "Object not found"),
    MEPIncorrectMeetPasswordError(110, "Incorrect meeting password");

    private final int code;
    private final String message;

    MEPError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
