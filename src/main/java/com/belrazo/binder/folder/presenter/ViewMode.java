package com.belrazo.binder.folder.presenter;

/**
 * How a folder's entries are laid out.
 */
public enum ViewMode {
    LIST,
    GRID
}
