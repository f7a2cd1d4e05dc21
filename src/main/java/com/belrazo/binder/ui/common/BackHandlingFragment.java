package com.belrazo.binder.ui.common;

/**
 * A fragment in MXFileBrowserActivity that may take Back for itself.
 */
public interface BackHandlingFragment {

    boolean shouldHandleBack();

    void handleBack();
}
