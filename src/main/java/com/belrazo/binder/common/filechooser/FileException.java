package com.belrazo.binder.common.filechooser;

/**
 * Thrown by a FileApi when a listing fails.
 */
public class FileException extends Exception {
    public FileException(String message) {
        super(message);
    }
}
