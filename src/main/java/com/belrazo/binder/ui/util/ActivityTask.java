package com.belrazo.binder.ui.util;

import android.app.Activity;

/** An ActivityAction whose work is written as execute(Activity). */
public abstract class ActivityTask extends ActivityAction {
    @Override
    public void run(Activity activity) {
        execute(activity);
    }

    public abstract void execute(Activity activity);
}
