package com.belrazo.binder.common.filechooser;

/**
 * Thrown by a FileApi when a download cannot start.
 */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
