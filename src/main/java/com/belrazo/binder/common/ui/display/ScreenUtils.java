/*
 * Converts dip to pixels at the display density, rounding: 10 dip at 1.5 gives 15.
 */
package com.belrazo.binder.common.ui.display;

import android.content.Context;

public class ScreenUtils {

    public static int dipToPixels(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }
}
