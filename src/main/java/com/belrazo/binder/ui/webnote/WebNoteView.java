package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * This interface is an abstraction of a web note view
 */
public interface WebNoteView extends BaseView {

    /**
     * Called when changing a page's editor type fails.
     */
    void onEditorUpdateFailed();

    /**
     * Receives the error code and message from a failed note-file creation.
     */
    void showErrorMessage(int errorCode, String message);
}
