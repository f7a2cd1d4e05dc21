package com.belrazo.binder.ui.annotation.pageview.overlay.callback;

/**
 * Asks the page to draw its shapes again after one changed.
 */
public interface DrawCallback {
    void requestRedraw();
}
