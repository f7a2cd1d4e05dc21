/*
 * Adds nothing to MXAvatarImageView beyond its two constructors, so it draws and behaves exactly
 * like it.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The avatar of a meet participant.
 */
public class MXRosterAvatarView extends MXAvatarImageView {

    public MXRosterAvatarView(Context context) {
        super(context);
    }

    public MXRosterAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
