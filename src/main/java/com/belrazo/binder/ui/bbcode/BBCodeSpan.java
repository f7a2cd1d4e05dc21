package com.belrazo.binder.ui.bbcode;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in rich text ([url]); a tap reaches the text view's listener.
 */
public class BBCodeSpan extends ClickableSpan {
    private final String url;

    public BBCodeSpan(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void onClick(View widget) {
        if (widget instanceof FlexibleRichTextView) {
            ((FlexibleRichTextView) widget).onSpanClick(this);
        }
    }
}
