package com.belrazo.mepsdk.data;

/**
 * A value being loaded: its state, and the value, or the error that stopped it.
 */
public class Resource<T> {

    public enum Status {
        REQUESTING, COMPLETED, FAILED
    }

    private final Status status;
    private final T data;
    private final int errorCode;
    private final String message;
    private final Throwable error;

    private Resource(T data, Status status, int errorCode, String message, Throwable error) {
        this.data = data;
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.error = error;
    }

    public Resource(T data, Status status) {
        this(data, status, 0, null, null);
    }

    public Resource(Status status) {
        this(null, status, 0, null, null);
    }

    public Resource(Status status, Throwable error) {
        this(null, status, 0, error == null ? null : error.getMessage(), error);
    }

    public Resource(Status status, int errorCode, String message) {
        this(null, status, errorCode, message, null);
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getError() {
        return error;
    }
}
