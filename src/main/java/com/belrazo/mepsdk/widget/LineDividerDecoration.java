/*
 * Draws a divider below every list row. getItemOffsets reserves dividerHeight pixels under each
 * child. onDraw paints that gap from the left padding plus the inset to the right padding.
 */
package com.belrazo.mepsdk.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin line under each row of a list, indented from the left.
 */
public class LineDividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    /**
     * The same height is used for both the reserved gap and the painted rectangle, so the line
     * fills the gap exactly.
     */
    private int dividerHeight = 1;
    private int dividerInset;

    public LineDividerDecoration() {
        paint.setColor(0x1F000000);
    }

    public void setDividerHeight(int height) {
        this.dividerHeight = height;
    }

    public void setDividerInset(int inset) {
        this.dividerInset = inset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, dividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only the children currently attached are drawn, so rows scrolled out of the list get no
        // line.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            c.drawRect(parent.getPaddingLeft() + dividerInset, child.getBottom(),
                    parent.getWidth() - parent.getPaddingRight(), child.getBottom() + dividerHeight, paint);
        }
    }
}
