/*
 * Receives a user action: the view it came from, and its data.
 */
package com.belrazo.sdk.common;

import android.view.View;

public interface ActionListener<T> {
    void onAction(View view, T data);
}
