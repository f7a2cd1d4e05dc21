package com.belrazo.binder.ui.common;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * The alert dialog builder the screens use.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {
    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
