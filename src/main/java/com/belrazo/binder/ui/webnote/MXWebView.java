package com.belrazo.binder.ui.webnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * This Customized WebView holds the raw InputConnection for the web content editor
 */
public class MXWebView extends WebView {

    /**
     * The raw InputConnection for the web content editor
     */
    public BaseInputConnection inputConnection;

    public MXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the connection the WebView creates, so the editor can reach it directly. It is
     * replaced each time a new connection is made, and the cast assumes the platform returns a
     * BaseInputConnection.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        inputConnection = (BaseInputConnection) super.onCreateInputConnection(outAttrs);
        return inputConnection;
    }

    /**
     * Always reports itself as a text editor so the soft keyboard can attach.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
