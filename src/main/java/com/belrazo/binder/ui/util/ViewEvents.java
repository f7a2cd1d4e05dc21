package com.belrazo.binder.ui.util;

/**
 * Events a view receives from the widgets inside it.
 */
public class ViewEvents {

    public interface Listener {
    }
}
