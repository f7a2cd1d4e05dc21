package com.belrazo.binder.ui.webnote;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * The rich-text editor of a web note: an editable page in an MXWebView. It becomes dirty on the
 * first edit.
 */
public class WEditorFragment extends Fragment {

    private static final String EDITOR_HTML = "<html><body><div id=\"editor\" contenteditable=\"true\""
            + " oninput=\"editor.onEdited()\" style=\"min-height:100%\"></div></body></html>";

    public boolean isDirty = false;
    private volatile boolean edited = false;
    private MXWebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new MXWebView(getContext(), null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "editor");
        webView.loadData(EDITOR_HTML, "text/html", "utf-8");
        return webView;
    }

    @JavascriptInterface
    public void onEdited() {
        edited = true;
    }

    public void refreshDirtyState() {
        isDirty = edited;
    }

    /**
     * Leaves the editor without saving.
     */
    public void discardChanges() {
        edited = false;
        isDirty = false;
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Inserts a link at the cursor; title is already HTML-escaped.
     */
    public void insertLink(String url, String title) {
        String html = "<a href=\"" + url.replace("\"", "%22") + "\">" + (title.isEmpty() ? url : title) + "</a>";
        webView.evaluateJavascript("document.execCommand('insertHTML', false, " + JSONObject.quote(html) + ");", null);
        edited = true;
    }
}
