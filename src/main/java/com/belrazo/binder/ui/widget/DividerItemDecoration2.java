/*
 * Draws a one-pixel line along the bottom edge of each laid-out row. On each draw pass it also
 * reports the first visible adapter position to a listener. onScrolled fires on every pass, while
 * onPageChanged fires only when the position differs from the last one kept. Reporting needs a set
 * listener and a LinearLayoutManager.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A one-pixel divider under each row. While drawing it tells the listener which row is on top, and
 * when that row changes.
 */
public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {

    public interface DividerListener {
        void onScrolled(int currentPageNo);

        void onPageChanged(int page);
    }

    private final Drawable divider;
    private DividerListener listener;
    /**
     * Starts at NO_POSITION, so the first draw with a listener always reports a page change.
     */
    private int topPosition = RecyclerView.NO_POSITION;

    /**
     * A null drawable draws a light grey line.
     */
    public DividerItemDecoration2(Context context, Drawable divider) {
        this.divider = divider != null ? divider : new ColorDrawable(Color.LTGRAY);
    }

    public void setListener(DividerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            // The line spans the list's inner width, inside the left and right padding, and runs
            // from the child's bottom to bottom+1.
            divider.setBounds(left, top, right, top + 1);
            divider.draw(c);
        }
        if (listener != null && parent.getLayoutManager() instanceof LinearLayoutManager) {
            int first = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
            listener.onScrolled(first);
            if (first != topPosition) {
                topPosition = first;
                listener.onPageChanged(first);
            }
        }
    }
}
