package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.belrazo.binder.common.ui.display.ScreenUtils;
import com.belrazo.mepsdk.R;

/**
 * The 40 dp pin of a position comment, showing the comment's sequence number.
 */
public class CommentMarkerView extends TextView {

    public CommentMarkerView(Context context, long number) {
        this(context, number, true);
    }

    /**
     * showNumber false draws a bare pin, e.g. for a comment being created.
     */
    public CommentMarkerView(Context context, long number, boolean showNumber) {
        super(context);
        int size = ScreenUtils.dipToPixels(context, 40);
        setWidth(size);
        setHeight(size);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        setBackgroundResource(R.drawable.comment_marker_bg);
        if (showNumber) {
            setText(String.valueOf(number));
        }
    }
}
