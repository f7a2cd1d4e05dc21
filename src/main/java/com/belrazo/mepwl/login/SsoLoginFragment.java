/*
 * Shows an SSO login page in an EnhancedWebView. Create it through newInstance, which stores the
 * URL in the arguments; onCreate reads it back, and onViewCreated clears session cookies and then
 * loads it. Web links stay in the web view, while other schemes are turned into intents and handed
 * to other apps. The web view is destroyed with the fragment's view.
 */
package com.belrazo.mepwl.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import java.net.URISyntaxException;

public class SsoLoginFragment extends Fragment {

    public static final String TAG = SsoLoginFragment.class.getSimpleName();

    private String loginUrl;
    private EnhancedWebView webView;

    public static SsoLoginFragment newInstance(Uri loginUrl) {
        SsoLoginFragment fragment = new SsoLoginFragment();
        Bundle bundle = new Bundle();

        // A null URL leaves the key out, so onCreate reads an empty string and no page is loaded.
        if (loginUrl != null) {
            bundle.putString("sso_login_url", loginUrl.toString());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // setup sso login URL here.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The URL comes from the arguments, which the framework restores when it recreates the
            // fragment.
            loginUrl = arguments.getString("sso_login_url", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sso_login, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // webView is assigned in onViewCreated; destroying it here releases it together with the
        // view.
        webView.destroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.sso_login_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) activity.onBackPressed();
            }
        });

        webView = view.findViewById(R.id.sso_login_webview);
        webView.initSettings(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    // http, https and ftp links are loaded in this web view, and true tells the
                    // WebView it is handled.
                    if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        Intent intent;
                        try {
                            // Any other scheme is parsed as an intent URI; a parse failure returns
                            // false, leaving the URL to the WebView.
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
                            return false;
                        }

                        // Adding the browsable category and clearing the component and selector
                        // stops the page from naming a specific component; only activities that
                        // accept browsable links can receive the intent.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        try {
                            getContext().startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
                            return false;
                        }
                    }
                }
                // Reached only for an empty URL.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        // Session cookies are removed so the SSO page does not reuse a session left from an
        // earlier visit.
        manager.removeSessionCookie();

        // flush exists from API 21; older releases persist cookies through CookieSyncManager
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.flush();
        } else {
            CookieSyncManager.createInstance(getActivity());
            CookieSyncManager.getInstance().sync();
        }

        if (!TextUtils.isEmpty(loginUrl)) {
            webView.loadUrl(loginUrl);
        }
    }

}
