/*
 * Shows a clear icon as the end compound drawable whenever the field holds text, and treats a
 * touch release over that icon as a clear: the text is emptied, which runs the watcher again to
 * drop the icon and report the empty text, and then the listener hears onClear.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A search field with a clear icon at its end while it holds text. Text changes and clears go to
 * the listener.
 */
public class ClearableEditText extends AppCompatEditText {

    public interface OnEventListener {
        void onTextChanged(String text);

        void onClear();
    }

    private OnEventListener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
                if (listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    private void updateClearIcon() {
        // The left, top and bottom compound drawables are set to null as well, since all four are
        // set at once.
        Drawable clear = length() > 0 ? getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel) : null;
        setCompoundDrawablesWithIntrinsicBounds(null, null, clear, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable clear = getCompoundDrawables()[2];
        if (clear != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clear.getIntrinsicWidth()) {
            setText("");
            if (listener != null) {
                listener.onClear();
            }
            // Consuming the release keeps the base class from also handling it.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
