/*
 * Shows an empty-state message as a vertical, horizontally centered column: a bold title with an
 * info line below it. The title and info text are built in code from XML attributes for text, size
 * and color. setTitle and setInfo replace the text later.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

public class MXNoDataView extends LinearLayout {

    private TextView titleView;
    private TextView infoView;
    private String title;
    private String info;

    public MXNoDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MXNoDataView, defStyle, 0);

        title = a.getString(R.styleable.MXNoDataView_mx_title);
        info = a.getString(R.styleable.MXNoDataView_mx_infomation);
        // Sizes come back in pixels, with a 15 dp default converted to pixels, so they are applied
        // with COMPLEX_UNIT_PX below.
        float titleSize = a.getDimensionPixelSize(R.styleable.MXNoDataView_mx_title_size, UiUtils.dpToPx(context, 15));
        float infoSize = a.getDimensionPixelSize(R.styleable.MXNoDataView_mx_info_size, UiUtils.dpToPx(context, 15));
        // Colors left out of the XML fall back to the list-empty title and info colors in the
        // resources.
        int tColor = a.getColor(R.styleable.MXNoDataView_mx_title_color, context.getResources().getColor(R.color.clr_list_empty_title));
        int infoColor = a.getColor(R.styleable.MXNoDataView_mx_info_color, context.getResources().getColor(R.color.clr_list_empty_info));

        a.recycle();

        titleView = new TextView(context);
        titleView.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(params);
        titleView.setTextColor(tColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        // Passing the current typeface keeps its family and only adds bold.
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setText(title);

        addView(titleView);

        infoView = new TextView(context);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        // Leaves a 4 dp gap between the title and the info line.
        params.topMargin = UiUtils.dpToPx(context, 4);
        infoView.setLayoutParams(params);
        infoView.setTextColor(infoColor);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
        infoView.setGravity(android.view.Gravity.CENTER);
        infoView.setText(info);

        addView(infoView);
    }

    /**
     * Replaces the attribute text; the views are created in the constructor, so the null check
     * only guards calls made before init finishes.
     */
    public void setInfo(String info) {
        if (infoView != null) {
            infoView.setText(info);
        }
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
