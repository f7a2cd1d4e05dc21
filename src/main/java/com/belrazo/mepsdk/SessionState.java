package com.belrazo.mepsdk;

import android.databinding.ObservableField;

/**
 * Whether the signed-in session has expired; screens observe it through
 * MepClientInternal.getSessionFlag().
 */
class SessionState {
    static final ObservableField<Boolean> flag = new ObservableField<>(Boolean.FALSE);
}
