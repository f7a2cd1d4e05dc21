/*
 * Hosts a contenteditable page in a web view and mirrors its content through a JavaScript bridge:
 * each input on the page calls onEdited, which stores the full HTML and sets edited.
 * refreshDirtyState copies edited into the public isDirty flag, and discardChanges clears both and
 * finishes the activity. Save writes the stored HTML to a cache file, hands it to the presenter
 * and then leaves the editor. insertLink needs the web view that onCreateView creates.
 */
package com.belrazo.binder.ui.webnote;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.json.JSONObject;
import org.parceler.Parcels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The rich-text editor of a web note: an editable page in an MXWebView. It becomes dirty on the
 * first edit. Save writes the page into a note file of the binder in the "UserBinderVO" argument.
 */
public class WEditorFragment extends Fragment implements WebNoteView {

    private static final String EDITOR_HTML = "<html><body><div id=\"editor\" contenteditable=\"true\""
            + " oninput=\"editor.onEdited(this.innerHTML)\" style=\"min-height:100%\"></div></body></html>";

    /**
     * Changes only in refreshDirtyState and discardChanges, so it can lag behind edited until
     * refreshDirtyState runs.
     */
    public boolean isDirty = false;
    /**
     * Written by onEdited on the web view's bridge thread and read on the UI thread, hence
     * volatile; html is volatile for the same reason.
     */
    private volatile boolean edited = false;
    private MXWebView webView;
    /**
     * Starts empty, so saving before any input writes an empty file.
     */
    private volatile String html = "";
    private WebNotePresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        presenter = new WebNotePresenterImpl();
        UserBinderVO binder = getArguments() == null ? null : Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        // Without fragment arguments, the presenter is initialized with a null binder.
        presenter.initialize(binder == null ? null : binder.toUserBinder());
        presenter.attachView(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_web_note, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.web_note_insert_link) {
            InsertLinkDialogFragment.newInstance(this).show(getFragmentManager(), "insert_link");
            return true;
        } else if (item.getItemId() == R.id.web_note_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The page goes into a note file named after the Note label, made unique in the binder's root.
     */
    private void save() {
        // The current time in the name keeps each save's cache file apart from earlier ones.
        File file = new File(getContext().getCacheDir(), "webnote_" + System.currentTimeMillis() + ".html");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Encoded as UTF-8, the same charset the page was loaded with.
            out.write(html.getBytes("UTF-8"));
        } catch (IOException e) {
            showErrorMessage(0, e.getMessage());
            // On a write failure nothing reaches the presenter, and the editor stays open with its
            // edits.
            return;
        }
        int[] wh = CommonHelper.getScreenSize(getContext());
        // The screen's width and height are passed as the file's width and height.
        presenter.createImageFile(null, file.getPath(), getString(R.string.Note), wh[0], wh[1], "html", 0);
        // Runs right after the hand-off, clearing both flags and finishing the activity.
        discardChanges();
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void onEditorUpdateFailed() {
    }

    @Override
    public void showErrorMessage(int errorCode, String message) {
        // The editor may be closed by now; the toast outlives it.
        UiUtils.showToast(AppResources.getAppContext(), message);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new MXWebView(getContext(), null);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge name must match the editor object that the page's oninput handler calls.
        webView.addJavascriptInterface(this, "editor");
        webView.loadData(EDITOR_HTML, "text/html", "utf-8");
        return webView;
    }

    @JavascriptInterface
    public void onEdited(String html) {
        this.html = html;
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
        // A quote in the url becomes %22, so it cannot close the href attribute, and an empty
        // title uses the encoded url as the link text; for example, url a"b gives <a
        // href="a%22b">a&quot;b</a>.
        String html = "<a href=\"" + url.replace("\"", "%22") + "\">" + (title.isEmpty() ? TextUtils.htmlEncode(url) : title) + "</a>";
        // JSONObject.quote turns the markup into a JavaScript string literal, escaping its quotes
        // and backslashes, and insertHTML places it at the current selection.
        webView.evaluateJavascript("document.execCommand('insertHTML', false, " + JSONObject.quote(html) + ");", null);
        // Set here directly because html is refreshed only when onEdited runs.
        edited = true;
    }
}
