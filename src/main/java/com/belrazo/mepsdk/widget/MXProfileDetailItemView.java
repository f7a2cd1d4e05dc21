/*
 * Builds a horizontal profile row in code: an icon, a vertical stack with a title above a
 * subtitle, and a trailing text. The setters write straight into those child views, and the
 * trailing text view is handed out whole so callers fill and style it themselves.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A contact detail of a profile: an icon, the detail's title and value, and an action text on the
 * right.
 */
public class MXProfileDetailItemView extends MXCommonItemLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView rightTextView;

    public MXProfileDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        subtitleView = new TextView(context);
        texts.addView(titleView);
        texts.addView(subtitleView);
        rightTextView = new TextView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the text stack take whatever space the icon and the right
        // text leave, so a long value doesn't push the right text off the row.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
    }

    /**
     * Only the subtitle's colour can be changed here; the title keeps its default.
     */
    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
    }

    public TextView getRightTextView() {
        return rightTextView;
    }
}
