package com.belrazo.binder.ui.annotation.pageview.overlay.callback;

/**
 * Told when a layer's shape selection changes.
 */
public interface SelectCallback {
}
