package com.cpiz.android.bubbleview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Stand-in for the BubbleView library's BubblePopupWindow (com.cpiz.android:bubbleview, not
 * served): a popup holding a bubble, shown next to an anchor view.
 */
public class BubblePopupWindow extends PopupWindow {
    private boolean cancelOnTouch;

    public BubblePopupWindow(View contentView, BubbleStyle bubbleView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelOnTouch) {
                    dismiss();
                }
            }
        });
    }

    public void setCancelOnTouch(boolean cancel) {
        cancelOnTouch = cancel;
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        setOutsideTouchable(cancel);
        setFocusable(cancel);
    }

    /**
     * Shows the bubble beside the anchor, moved by the margins (in pixels).
     */
    public void showArrowTo(View anchor, RelativePos pos, int marginHorizontal, int marginVertical) {
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = getContentView().getMeasuredWidth();
        int height = getContentView().getMeasuredHeight();
        int x = pos.horizontal == 1 ? -width : pos.horizontal == 2 ? anchor.getWidth() : (anchor.getWidth() - width) / 2;
        int y = pos.vertical == 1 ? -anchor.getHeight() - height : pos.vertical == 2 ? 0 : -(anchor.getHeight() + height) / 2;
        showAsDropDown(anchor, x + marginHorizontal, y + marginVertical);
    }
}
