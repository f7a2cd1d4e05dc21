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

    public void showBackButton() {
        setLeftText(R.string.Back);
    }

    public void showLeftButton() {
        leftButton.setVisibility(View.VISIBLE);
    }

    public void hideLeftButton() {
        leftButton.setVisibility(View.INVISIBLE);
    }

    public void hideRightButton() {
        rightButton.setVisibility(View.INVISIBLE);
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
