package com.belrazo.binder.ui.vo;

/**
 * The display state of a chat item.
 */
public enum ChatItemStatus {
    NORMAL, SELECTED, PLAYING, DOWNLOADING
}
