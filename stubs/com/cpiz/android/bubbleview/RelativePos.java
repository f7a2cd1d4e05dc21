package com.cpiz.android.bubbleview;

/**
 * Stand-in for the BubbleView library's RelativePos (com.cpiz.android:bubbleview, not served):
 * where a bubble sits next to its anchor, horizontally (0 centered, 1 to the left, 2 to the right)
 * and vertically (0 centered, 1 above, 2 below).
 */
public class RelativePos {
    final int horizontal;
    final int vertical;

    public RelativePos(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }
}
