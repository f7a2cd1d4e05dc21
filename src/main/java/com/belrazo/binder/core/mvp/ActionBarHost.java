package com.belrazo.binder.core.mvp;

/**
 * A fragment that shows the stack activity's action bar and says how to set it up.
 */
public interface ActionBarHost {
    ActionBarCallback getActionBarCallback(boolean landscape);
}
