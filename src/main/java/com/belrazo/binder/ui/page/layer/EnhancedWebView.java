package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** A web view set up for the app's web pages. */
public class EnhancedWebView extends WebView {
    public EnhancedWebView(Context context) {
        super(context);
    }

    public EnhancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns on scripts (when asked) and page storage. */
    public void initSettings(boolean javaScriptEnabled) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(javaScriptEnabled);
        settings.setDomStorageEnabled(true);
    }
}
