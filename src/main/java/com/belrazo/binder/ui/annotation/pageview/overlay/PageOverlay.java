package com.belrazo.binder.ui.annotation.pageview.overlay;

import android.graphics.Matrix;

/**
 * A layer drawn over a page view. The page view forwards its size, gestures and activation to
 * every layer.
 */
public interface PageOverlay {
    void onActivate();

    void onDeactivate();

    /**
     * The page size in page units.
     */
    void setPageSize(float w, float h);

    /**
     * True when the layer used the scroll.
     */
    boolean scrollBy(float sx, float sy);

    boolean onTap(float tapX, float tapY);

    /**
     * Page changes a layer follows: the page-to-screen matrix and gestures it may take.
     */
    interface Callback {
        void onMatrixChanged(Matrix matrix);

        boolean onTransform(float sx, float sy, float zoom, float degrees);

        boolean onFling(float start, float end);

        boolean onPointerDown(int pointerCount);
    }
}
