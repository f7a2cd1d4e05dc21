package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The message box of a chat or flow: a text box that offers people to mention.
 */
public class EmojiconAutoMentionedTextView extends AutoMentionedTextView {

    public EmojiconAutoMentionedTextView(Context context) {
        super(context);
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Told of each press of the delete key, before the text changes.
     */
    public interface OnDelKeyEventListener {
        void onDelKeyPressed();
    }

    private OnDelKeyEventListener delKeyEventListener;

    public void setDelKeyEventListener(OnDelKeyEventListener listener) {
        this.delKeyEventListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && delKeyEventListener != null) {
            delKeyEventListener.onDelKeyPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
}
