/*
 * Shows a one-line banner counting pending documents and transactions. Each setter stores its
 * count and rebuilds the text through update. update joins the parts whose count is above zero and
 * hides the view when neither part is.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.belrazo.mepsdk.R;

/**
 * The banner over a chat that counts the documents waiting for the user's signature and the open
 * transactions; it hides while both are zero.
 */
public class MXActionBanner extends AppCompatTextView {
    private int pendingDocumentsNum;
    private int pendingTransactionsNum;

    public MXActionBanner(Context context) {
        super(context);
    }

    public MXActionBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPendingDocumentsNum() {
        return pendingDocumentsNum;
    }

    public void setPendingDocumentsNum(int num) {
        pendingDocumentsNum = num;
        update();
    }

    public int getPendingTransactionsNum() {
        return pendingTransactionsNum;
    }

    public void setPendingTransactionsNum(int num) {
        pendingTransactionsNum = num;
        update();
    }

    /**
     * Example: 2 documents and 0 transactions show only the documents text; 2 and 3 show both,
     * separated by two spaces.
     */
    private void update() {
        StringBuilder text = new StringBuilder();
        if (pendingDocumentsNum > 0) {
            text.append(getContext().getString(R.string.Pending_documents_x, pendingDocumentsNum));
        }
        if (pendingTransactionsNum > 0) {
            if (text.length() > 0) {
                text.append("  ");
            }
            text.append(getContext().getString(R.string.Pending_transactions_x, pendingTransactionsNum));
        }
        setText(text);
        // Visibility follows the text, so a banner with no text is hidden instead of showing
        // empty.
        setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
