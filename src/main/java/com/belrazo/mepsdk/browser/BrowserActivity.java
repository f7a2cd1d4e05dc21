/*
 * Builds an intent carrying a quick link's URL under "url", and on creation shows that URL in a
 * full-screen WebView. Callers get the intent from createIntent, and onCreate reads the same extra
 * back.
 */
package com.belrazo.mepsdk.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.mepsdk.dashboard.QuickLinkData;

/**
 * Shows a quick link's web page inside the app.
 */
public class BrowserActivity extends BaseActivity {

    public static Intent createIntent(Context context, QuickLinkData data) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", data.getUrl());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, such as an application or service context, so the flag is added only in that
        // case.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        // A missing extra leaves the WebView blank rather than loading anything.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
