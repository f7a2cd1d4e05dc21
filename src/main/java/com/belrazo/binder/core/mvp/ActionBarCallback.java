package com.belrazo.binder.core.mvp;

import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Sets up the host activity's action bar for the fragment on top.
 */
public interface ActionBarCallback {
    void configure(ActionBarView actionBar);
}
