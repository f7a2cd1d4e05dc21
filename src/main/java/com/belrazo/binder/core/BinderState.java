package com.belrazo.binder.core;

/**
 * How far a subscribed binder has loaded.
 */
public enum BinderState {
    NONE, READY, UPTODATE, MEET_UPTODATE
}
