/*
 * Draws one filled rectangle inside the padding whose right edge moves with the stored fraction.
 * setProgress clamps the value and requests a redraw; the paint colour is read from the branding
 * once, at construction.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import android.support.annotation.Nullable;

import com.belrazo.binder.theme.BrandingManager;

/**
 * A thin horizontal bar filled from the left to the given fraction (0..1) in the branding color.
 */
public class ProgressLineView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress;

    public ProgressLineView(Context context) {
        this(context, null);
    }

    public ProgressLineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(BrandingManager.getInstance().getBrandingColor());
    }

    /** @param progress fraction done, clamped to 0..1 */
    public void setProgress(float progress) {
        // Math.min and Math.max pass NaN through unchanged, so it is mapped to 0 first; after
        // that, 1.4 becomes 1 and -0.2 becomes 0.
        if (Float.isNaN(progress)) {
            progress = 0f;
        }
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For width 200, padding 10 on each side and progress 0.5: 10 + 180 × 0.5 = 100.
        float right = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * mProgress;
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), right, getHeight() - getPaddingBottom(), mPaint);
    }
}
