/*
 * Shows up to three meets sorted earliest first, dropping any that RecurringMeetUtils reports as
 * expired. Each mutator changes the shared meets list and then runs filterAndSort, which removes
 * expired meets, sorts, and refreshes the whole list. The exception is addUniqueMeetings, which
 * does nothing until setMeetings or addMeetings has created a list. A bind shows the time range
 * plus either a warning style for joinable meets or a branded date box, and a tap goes to the
 * OnMeetClickListener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.RecurringMeetUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UpcomingMeetsAdapter extends RecyclerView.Adapter<UpcomingMeetsAdapter.UpcomingMeetViewHolder> {

    private Context context;
    /**
     * Null until a list is set or added; setMeetings stores the caller's list itself.
     */
    private List<UserBinder> meets;

    private OnMeetClickListener listener;

    public UpcomingMeetsAdapter(Context context, OnMeetClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The display is capped at three: with 5 meets, only positions 0 to 2 are bound, which
        // after sorting are the three earliest.
        if (meets != null) {
            if (meets.size() > 3) {
                return 3;
            } else {
                return meets.size();
            }
        } else {
            return 0;
        }
    }

    /**
     * Sorts ascending by BinderUtils.getSortTime, so the earliest meet comes first; the sign of
     * the difference decides the order.
     */
    private Comparator<UserBinder> comparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder meet1, UserBinder meet2) {
            long time1 = BinderUtils.getSortTime(meet1);
            long time2 = BinderUtils.getSortTime(meet2);
            if (time1 == time2) {
                return 0;
            }

            return (time1 - time2 > 0) ? 1 : -1;
        }
    };

    /**
     * Adds without removing duplicates; addUniqueMeetings is the variant that skips items already
     * present.
     */
    public void addMeetings(List<UserBinder> meetings) {
        if (meets == null) {
            meets = new ArrayList<>();
        }
        meets.addAll(meetings);
        filterAndSort();
    }

    @Override
    public void onBindViewHolder(UpcomingMeetViewHolder holder, int position) {
        final UserBinder meet = meets.get(position);
        holder.titleText.setText(meet.getName());
        long startTime = BinderUtils.getStartTime(meet);
        long endTime = BinderUtils.getEndTime(meet);
        // Both ends are formatted as times with the context's date flags and joined by the
        // x_dash_x string.
        String start = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME | CommonHelper.getDateFormatFlags(context));
        String end = DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_TIME | CommonHelper.getDateFormatFlags(context));
        holder.infoText.setText(AppResources.getString(R.string.x_dash_x, start, end));

        // Joinable meets replace the date box with the warning icon and a yellow title; INVISIBLE
        // keeps the date box's space in the layout.
        if (RecurringMeetUtils.isMeetingJoinable(meet)) { //Show warning icon
            holder.titleText.setTextColor(AppResources.getColor(R.color.mxDarkYellow));
            holder.dateLayout.setVisibility(View.INVISIBLE);
            holder.warningIcon.setVisibility(View.VISIBLE);
        } else { //Show date
            // This branch restores every view state, so a recycled holder from a joinable meet
            // does not keep its warning style.
            holder.titleText.setTextColor(AppResources.getColor(R.color.mxGrey90));
            holder.warningIcon.setVisibility(View.GONE);
            holder.dateLayout.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            // %td gives the two-digit day of the month and %tb the abbreviated month name in the
            // default locale; for example, a start on 5 March shows 05 and Mar.
            holder.dateText.setText(String.format("%td", calendar));
            holder.monthText.setText(String.format("%tb", calendar));

            holder.dateLayout.getBackground().setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
        }

        // Each card is as wide as the screen minus two large spaces; for example, a 1080 px screen
        // with a 24 px space gives 1032 px.
        int width = (int) (UiUtils.getScreenSize(context).width - context.getResources().getDimensionPixelSize(R.dimen.space_larger) * 2);
        RecyclerView.LayoutParams param = new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.WRAP_CONTENT);
        // Cards have no left margin; the last card gets a large right margin and the others a
        // small one.
        if (position == getItemCount() - 1) {
            param.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.space_small), context.getResources().getDimensionPixelSize(R.dimen.space_larger), context.getResources().getDimensionPixelSize(R.dimen.space_small));
        } else {
            param.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.space_small), context.getResources().getDimensionPixelSize(R.dimen.space_small), context
                    .getResources().getDimensionPixelSize(R.dimen.space_small));
        }
        holder.itemView.setLayoutParams(param);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, in which case taps do nothing.
                if (meet != null && listener != null) {
                    listener.onMeetClick(meet);
                }
            }
        });
    }

    @Override
    public UpcomingMeetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_ex_item_upcoming_meet, parent, false);
        return new UpcomingMeetViewHolder(view);
    }

    class UpcomingMeetViewHolder extends RecyclerView.ViewHolder {

        private TextView monthText;
        private TextView dateText;
        private TextView titleText;
        private TextView infoText;
        private ImageView warningIcon;
        private ConstraintLayout dateLayout;

        public UpcomingMeetViewHolder(View itemView) {
            super(itemView);

            monthText = (TextView) itemView.findViewById(R.id.tv_month);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            infoText = (TextView) itemView.findViewById(R.id.tv_info);
            dateLayout = (ConstraintLayout) itemView.findViewById(R.id.layout_date);
            warningIcon = (ImageView) itemView.findViewById(R.id.iv_meet_warning);
        }
    }

    /**
     * Callback for a tapped meet. It is package-private, so implementations must live in this
     * package.
     */
    interface OnMeetClickListener {
        void onMeetClick(UserBinder meet);
    }

    /**
     * An empty list is created when none exists, so filterAndSort still runs; removal relies on
     * UserBinder equality.
     */
    public void removeMeetings(List<UserBinder> meetings) {
        if (meets == null) {
            meets = new ArrayList<>();
        }
        meets.removeAll(meetings);
        filterAndSort();
    }

    /**
     * The caller's list is kept, not copied, so the removal of expired meets and the sort in
     * filterAndSort also change that list. Passing null makes getItemCount return zero.
     */
    public void setMeetings(List<UserBinder> items) {
        meets = items;
        filterAndSort();
    }

    public void filterAndSort() {
        if (meets == null) {
            return;
        }

        // Removal goes through the iterator, because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<UserBinder> it = meets.iterator();
        while (it.hasNext()) {
            UserBinder meet = it.next();
            if (RecurringMeetUtils.isExpired(meet)) {
                it.remove();
            }
        }

        // Sorting and refreshing happen after every filter pass, so each mutator that reaches this
        // point ends with a full data-set change.
        Collections.sort(meets, comparator);
        notifyDataSetChanged();
    }

    /**
     * Before a list exists, this call is ignored entirely, with no filtering. Duplicates are
     * judged by UserBinder equality, and a null argument only triggers filterAndSort.
     */
    public void addUniqueMeetings(List<UserBinder> meetings) {
        if (meets == null) {
            return;
        }

        if (meetings != null) {
            for (UserBinder item : meetings) {
                if (!meets.contains(item)) {
                    meets.add(item);
                }
            }
        }
        filterAndSort();
    }
}
