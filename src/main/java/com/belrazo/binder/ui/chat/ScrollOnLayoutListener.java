/*
 * On the chat list's next global layout, posts a ScrollToItemRunnable 600 ms later and unregisters
 * itself so it fires only once. removeOnGlobalLayoutListener needs API 16, so older releases use
 * the deprecated removeGlobalOnLayoutListener.
 */
package com.belrazo.binder.ui.chat;

import android.os.Build;
import android.view.ViewTreeObserver;

class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ChatFragment chatFragment;
    final int position;

    ScrollOnLayoutListener(ChatFragment chatFragment, int position) {
        this.chatFragment = chatFragment;
        this.position = position;
    }

    @Override
    public void onGlobalLayout() {
        chatFragment.listView.postDelayed(new ScrollToItemRunnable(this), 600);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            chatFragment.listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            chatFragment.listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
