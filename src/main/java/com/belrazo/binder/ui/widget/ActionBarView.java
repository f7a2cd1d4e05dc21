package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

/**
 * The stack activity's action bar: a title between a left and a right text button.
 */
public class ActionBarView extends FrameLayout {
    private final TextView titleView;
    private final TextView leftButton;
    private final TextView rightButton;
    private View rightCustomView;

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.action_bar_view, this, true);
        titleView = findViewById(R.id.tv_title);
        leftButton = findViewById(R.id.btn_left_text);
        rightButton = findViewById(R.id.btn_right_text);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setLeftText(int resId) {
        leftButton.setText(resId);
        showLeftButton();
    }

    public void setRightText(int resId) {
        rightButton.setText(resId);
        rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * The left button shows the image in place of text.
     */
    public void setLeftImage(int resId) {
        leftButton.setText(null);
        leftButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        showLeftButton();
    }

    public void setRightImage(int resId) {
        rightButton.setText(null);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        rightButton.setVisibility(View.VISIBLE);
    }

    public void showBackButton() {
        setLeftText(R.string.Back);
    }

    public void showLeftButton() {
        leftButton.setVisibility(View.VISIBLE);
    }

    /**
     * 0 makes the left button a Back button, any other mode a Close button.
     */
    public void setLeftButtonMode(int mode) {
        setLeftText(mode == 0 ? R.string.Back : R.string.Close);
    }

    public void hideLeftButton() {
        leftButton.setVisibility(View.INVISIBLE);
    }

    public void hideRightButton() {
        rightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows this view at the right end, in place of the right button.
     */
    public void setRightCustomizeLayout(View view) {
        if (rightCustomView != null) {
            removeView(rightCustomView);
        }
        rightCustomView = view;
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL));
        rightButton.setVisibility(View.INVISIBLE);
    }

    public void showRightCustomizeLayout(boolean show) {
        if (rightCustomView != null) {
            rightCustomView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears the title and hides both buttons.
     */
    public void reset() {
        titleView.setText(null);
        hideLeftButton();
        hideRightButton();
    }
}
