/*
 * Draws one calendar day cell with a zero-padded day number, an abbreviated weekday, a meeting
 * dot, a brand-colored border on the selected position, and a separate background on Sundays and
 * Saturdays. The constructor looks up the child views once and sizes the cell. Each visible bind
 * then resets every one of those parts, so a recycled cell keeps nothing from its previous day.
 * Clicks reach the owner only through the listener passed to the constructor.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.CalendarDayVO;
import com.belrazo.mepsdk.R;

import java.util.Calendar;

public class CalendarDayViewHolder extends CalendarItemHolder {
    private Context context;
    private OnDayClickListener listener;
    public TextView dayNumberView;
    public TextView weekNameView;
    public ImageView eventIndicator;
    public View backgroundView;
    public View itemView;

    public CalendarDayViewHolder(Context context, View itemView, int itemWidth, int itemHeight, OnDayClickListener listener) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        // The caller fixes the width, and -2 is the framework's wrap-content value, so the height
        // follows the content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, -2);
        this.itemView.setLayoutParams(params);
        this.dayNumberView = (TextView) itemView.findViewById(R.id.tv_day_number);
        this.weekNameView = (TextView) itemView.findViewById(R.id.tv_week_name);
        this.eventIndicator = (ImageView) itemView.findViewById(R.id.iv_event_indicator);
        this.backgroundView = itemView.findViewById(R.id.layoutBackground);
        this.listener = listener;
        // The indicator is tinted only once, here, because bind only toggles its visibility.
        this.eventIndicator.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
    }

    @Override
    public void bind(Object data, int position, int selectedPosition) {
        CalendarDayVO day = (CalendarDayVO) data;
        if (day.isHidden()) {
            // GONE, so hidden days take no space.
            this.itemView.setVisibility(View.GONE);
        } else {
            this.itemView.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(day.getDate());
            // %td gives the zero-padded day of month (the 5th becomes "05"), and %ta gives the
            // abbreviated weekday name in the default locale.
            this.dayNumberView.setText(String.format("%td", calendar));
            this.weekNameView.setText(String.format("%ta", calendar));
            // INVISIBLE rather than GONE keeps the cell's layout the same whether or not the day
            // has meetings.
            this.eventIndicator.setVisibility(day.hasMeets() ? View.VISIBLE : View.INVISIBLE);
            if (position == selectedPosition) {
                this.backgroundView.setBackgroundResource(R.drawable.calendar_item_border_bg);
                // The cast relies on the border resource inflating to a shape drawable; its stroke
                // is set to 2dp in the brand color.
                GradientDrawable bgShape = (GradientDrawable) this.backgroundView.getBackground();
                bgShape.setStroke(UiUtils.dpToPx(this.backgroundView.getContext(), 2.0F), BrandingManager.getInstance().getBrandingColor());
            } else {
                // Resource 0 removes the background, so a recycled cell loses a border left from
                // an earlier selected bind.
                this.backgroundView.setBackgroundResource(0);
            }

            // weekends (Sunday, Saturday) get their own background
            int dayInWeek = calendar.get(7);
            if (dayInWeek != 1 && dayInWeek != 7) {
                this.itemView.setBackgroundDrawable((Drawable) null);
            } else {
                this.itemView.setBackgroundColor(this.context.getResources().getColor(R.color.weekend_item_bg));
            }

        }
    }

    @Override
    public void onDayClick(View view, int position) {
        if (this.listener != null) {
            this.listener.onItemClick(view, position);
        }

    }

    interface OnDayClickListener {
        void onItemClick(View view, int position);
    }
}
