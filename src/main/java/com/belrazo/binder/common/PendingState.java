package com.belrazo.binder.common;

/**
 * Where a user stands in a meeting's waiting room; the name is sent as waiting_user_status.
 */
public enum PendingState {
    none, pending, approved, denied
}
