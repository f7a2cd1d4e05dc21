package com.belrazo.binder.ui.util;

import android.app.Activity;

/** Work to run on the next resumed activity it accepts. */
public abstract class ActivityAction {
    public boolean accepts(Activity activity) {
        return true;
    }

    public abstract void run(Activity activity);
}
