/*
 * Shows an unread count as a badge that is hidden when the count isn't positive and capped in text
 * at 99+.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * An unread-count badge: hidden at zero, "99+" above 99.
 */
public class ExUnreadBadgeTextView extends AppCompatTextView {

    public ExUnreadBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUnreadCount(int count) {
        if (count <= 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // For example, 7 shows "7" and 150 shows "99+".
        setText(count > 99 ? "99+" : String.valueOf(count));
    }
}
