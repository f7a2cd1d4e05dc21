package com.cpiz.android.bubbleview;

/**
 * Stand-in for the BubbleView library's BubbleStyle (com.cpiz.android:bubbleview, not served): a
 * view drawn as a bubble with an arrow.
 */
public interface BubbleStyle {
}
