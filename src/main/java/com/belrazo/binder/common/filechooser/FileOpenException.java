package com.belrazo.binder.common.filechooser;

/**
 * Thrown by a FileApi when an item cannot be opened.
 */
public class FileOpenException extends Exception {
    public FileOpenException(String message) {
        super(message);
    }
}
