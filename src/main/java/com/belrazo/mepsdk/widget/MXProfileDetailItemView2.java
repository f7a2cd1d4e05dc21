package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An action row of a profile's details (change password, edit the welcome message): its title
 * (mx_title), opened by a tap.
 */
public class MXProfileDetailItemView2 extends MXProfileItemView {

    public MXProfileDetailItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
