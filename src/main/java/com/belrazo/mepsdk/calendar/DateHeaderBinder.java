/*
 * Binds a calendar day-header row: it picks text colors by whether the date is today, later than
 * now or earlier, then writes the formatted date into tv_date and shows or hides tv_info. The date
 * and info views always get the same color. Today uses the branding color, a future time uses the
 * header color and anything else the disabled color. On Android Q and later in night mode no
 * colors are set at all. A new holder is built on every bind, so the view lookups repeat on each
 * call.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.vo.CalendarItemVO;
import com.belrazo.mepsdk.R;

import java.util.Calendar;
import java.util.Date;

public class DateHeaderBinder {

    /**
     * Needed for resources, the night-mode check and date formatting, so it must be non-null
     * before bind is called.
     */
    private Context context;

    public DateHeaderBinder(Context context) {
        this.context = context;
    }

    /**
     * A null item returns before the view is touched; the view must contain tv_date and tv_info,
     * which are looked up on each call.
     */
    public void bind(View view, CalendarItemVO item, int position) {
        if (item == null)
            return;
        DateHeaderHolder holder = newHolder(view);
        Date date = item.getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // On Q and later, colors are applied only outside night mode; in night mode the background
        // and both text colors keep whatever the view already had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!CommonHelper.isNightMode(context)) {
                view.setBackgroundColor(context.getResources().getColor(R.color.white));
                // Today is tested first, so any time today, even one earlier than now, gets the
                // branding color; only other days are split into future and past.
                if (DateUtils.isToday(date.getTime())) {
                    holder.dateView.setTextColor(BrandingManager.getInstance().getBrandingColor());
                    holder.infoView.setTextColor(BrandingManager.getInstance().getBrandingColor());
                } else {
                    // Strictly later than now counts as future; a time equal to or before now
                    // falls to the disabled color.
                    if (date.getTime() > new Date().getTime()) {
                        holder.dateView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_color));
                        holder.infoView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_color));
                    } else {
                        holder.dateView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_disable_color));
                        holder.infoView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_disable_color));
                    }
                }
            }
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
            if (DateUtils.isToday(date.getTime())) {
                holder.dateView.setTextColor(BrandingManager.getInstance().getBrandingColor());
                holder.infoView.setTextColor(BrandingManager.getInstance().getBrandingColor());
            } else {
                if (date.getTime() > new Date().getTime()) {
                    holder.dateView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_color));
                    holder.infoView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_color));
                } else {
                    holder.dateView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_disable_color));
                    holder.infoView.setTextColor(context.getResources().getColor(R.color.calendar_meet_header_disable_color));
                }
            }
        }
        long dateTime = date.getTime();
        String prefix = "";
        String describe;
        // For today the weekday is dropped and the localized Today word plus a space is put in
        // front instead; other days show the weekday.
        if (DateUtils.isToday(dateTime)) {
            prefix = context.getResources().getString(R.string.Today) + " ";
            describe = DateUtils.formatDateTime(context, dateTime, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_CAP_AMPM | CommonHelper.getDateFormatFlags(context));
        } else {
            describe = DateUtils.formatDateTime(context, dateTime, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_CAP_AMPM | CommonHelper.getDateFormatFlags(context));
        }
        holder.dateView.setText(prefix + describe);

        // The info line is shown only when the item carries no meet, and hidden when it does.
        if (item.getMeet() != null) {
            holder.infoView.setVisibility(View.GONE);
        } else {
            holder.infoView.setVisibility(View.VISIBLE);
        }

    }

    public DateHeaderHolder newHolder(View view) {
        return new DateHeaderHolder(view);
    }

    static class DateHeaderHolder {
        TextView dateView;
        TextView infoView;

        public DateHeaderHolder(View view) {
            dateView = view.findViewById(R.id.tv_date);
            infoView = view.findViewById(R.id.tv_info);
        }
    }
}
