package com.radaee.pdf;

import android.content.Context;

/**
 * Stands in for the licensed PDF renderer's Global class, which can't be had here. Init refuses
 * as an unlicensed library does, so the app runs with its native PDF feature off.
 */
public class Global {
    public static boolean Init(Context context) {
        return false;
    }
}
