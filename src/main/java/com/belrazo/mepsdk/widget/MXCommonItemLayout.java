/*
 * A LinearLayout that draws thin lines over its children. It can draw a line at the top, and at
 * the bottom either a full-width border or a divider starting at the left padding. Each setter
 * stores its flag and invalidates the view so onDraw repaints.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of a settings list: borders above and below, and a divider at its bottom, each shown on
 * request so a group of rows looks like one rounded card.
 */
public class MXCommonItemLayout extends LinearLayout {
    private final Paint paint = new Paint();
    private boolean topBorderShown;
    private boolean bottomBorderShown;
    private boolean dividerShown;

    public MXCommonItemLayout(Context context) {
        this(context, null);
    }

    public MXCommonItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default; without this call no line would be drawn.
        setWillNotDraw(false);
        paint.setColor(0x1F000000);
        // The stroke is one density unit, but never under one pixel, so lines keep the same
        // physical thickness.
        paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public void setTopBorderShown(boolean shown) {
        topBorderShown = shown;
        invalidate();
    }

    public void setBottomBorderShown(boolean shown) {
        bottomBorderShown = shown;
        invalidate();
    }

    public void setDividerShown(boolean shown) {
        dividerShown = shown;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (topBorderShown) {
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
        // The bottom border takes precedence over the divider, so with both set only the
        // full-width line is drawn. It sits at height minus one to stay inside the view.
        if (bottomBorderShown) {
            canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, paint);
        } else if (dividerShown) {
            canvas.drawLine(getPaddingLeft(), getHeight() - 1, getWidth(), getHeight() - 1, paint);
        }
    }
}
