/*
 * Lays out one full-width PagePreview per page in a vertical column, each built with the listener
 * set at that time.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.files.PagePreview;

import java.util.List;

/**
 * The pages of a file as a column of previews.
 */
public class MultiPagesContainer extends LinearLayout {
    private PagePreview.OnPreviewClickListener listener;

    public MultiPagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnPreviewClickListener(PagePreview.OnPreviewClickListener listener) {
        this.listener = listener;
    }

    public void setListItems(List<BinderPage> pages) {
        // Old previews are removed first, so a null list leaves the column empty. A listener set
        // later does not reach previews already built.
        removeAllViews();
        if (pages == null) {
            return;
        }
        for (BinderPage page : pages) {
            addView(new PagePreview(getContext(), page, listener),
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
