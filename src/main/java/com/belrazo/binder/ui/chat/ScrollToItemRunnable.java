/*
 * Scrolls the chat list to the listener's position, centering that row when it fits. It measures a
 * fresh row view at most the list's width, with unbounded height, and offsets it by half the
 * leftover height: a 1000 px list and a 200 px row give 400 px from the top. A position of 0 or
 * below, or a row at least as tall as the list, falls back to setSelection. Nothing happens while
 * chatAdapter is null.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;
import android.widget.ListAdapter;

class ScrollToItemRunnable implements Runnable {
    final ScrollOnLayoutListener listener;

    ScrollToItemRunnable(ScrollOnLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.chatFragment.chatAdapter != null) {
            int firstPos = 0;
            if (listener.position > 0) {
                ListAdapter adapter = listener.chatFragment.listView.getAdapter();
                View firstItem = adapter.getView(listener.position, null, listener.chatFragment.listView);
                firstItem.measure(View.MeasureSpec.makeMeasureSpec(listener.chatFragment.listView.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                firstPos = (listener.chatFragment.listView.getHeight() - firstItem.getMeasuredHeight()) / 2;
            }
            if (firstPos > 0) {
                listener.chatFragment.listView.setSelectionFromTop(listener.position, firstPos);
            } else {
                listener.chatFragment.listView.setSelection(listener.position);
            }
        }
    }

}
