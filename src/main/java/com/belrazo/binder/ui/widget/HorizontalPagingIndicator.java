/*
 * Draws a row of small round dots and darkens one of them, following a RecyclerView's first
 * visible item as it scrolls. setIndicatorCount rebuilds the dots, and select repaints every dot's
 * background. The scroll listener calls select only when the first visible position names an
 * existing dot other than the selected one.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.util.UiUtils;

/**
 * Dots under a horizontally paged list; the dot of the page in view is dark.
 */
public class HorizontalPagingIndicator extends LinearLayout {
    private int selected;

    public HorizontalPagingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setIndicatorCount(int count, int selected) {
        removeAllViews();
        // Each dot is 6 dp square with half that as left and right margin, so neighbouring dots
        // sit one dot-width apart.
        int size = UiUtils.dpToPx(getContext(), 6);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, lp);
        }
        // An index outside 0..count-1 is stored but leaves every dot light.
        select(selected);
    }

    private void select(int index) {
        selected = index;
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == index ? 0xFF555555 : 0xFFCCCCCC);
            getChildAt(i).setBackground(dot);
        }
    }

    /**
     * Follows the list's first visible page as it scrolls.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                RecyclerView.LayoutManager lm = view.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    int first = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                    // NO_POSITION and positions beyond the dot count are ignored, so a list longer
                    // than the dots keeps the last valid selection.
                    if (first >= 0 && first < getChildCount() && first != selected) {
                        select(first);
                    }
                }
            }
        });
    }
}
