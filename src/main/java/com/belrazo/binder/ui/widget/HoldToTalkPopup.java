/*
 * Builds one popup window, a white-text hint on a rounded translucent dark background, and shows
 * it centred over the activity's window. show does nothing while the popup is already up or the
 * activity is finishing. dismiss does nothing when the popup is hidden, so both calls can repeat.
 */
package com.belrazo.binder.ui.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

/**
 * The hint shown in the middle of the screen while the hold-to-talk button is held: slide up to
 * cancel the voice message.
 */
public class HoldToTalkPopup {
    private final Activity activity;
    private final PopupWindow popup;

    private HoldToTalkPopup(Activity activity) {
        this.activity = activity;
        float density = activity.getResources().getDisplayMetrics().density;
        TextView hint = new TextView(activity);
        hint.setText(R.string.Slide_up_to_cancel);
        hint.setTextColor(Color.WHITE);
        // Padding and corner radius are given in dp and scaled by the screen density: at density
        // 2, 16 dp becomes 32 px and 8 dp becomes 16 px.
        int padding = Math.round(16 * density);
        hint.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(8 * density);
        hint.setBackground(background);
        popup = new PopupWindow(hint, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static HoldToTalkPopup create(Activity activity) {
        return new HoldToTalkPopup(activity);
    }

    public void show() {
        if (!popup.isShowing() && !activity.isFinishing()) {
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    public void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
