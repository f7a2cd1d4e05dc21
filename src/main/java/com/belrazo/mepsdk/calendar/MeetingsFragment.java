/*
 * Keeps a day list for the horizontal strip and a flat list of calendar items, both filled by
 * CalendarPresenter through the CalendarView callbacks. Each item change rebuilds a parallel pair
 * of lists, rows and headerRows, that the meet list's adapter reads by position. Taps on the strip
 * select a day, pass it to the presenter and scroll the list to that day's header. The presenter
 * is created in onCreate, attached in onViewCreated, refreshes only between onResume and onPause,
 * and is detached in onDestroyView and cleaned up in onDestroy.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CalendarDateUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.CalendarDayVO;
import com.belrazo.binder.ui.vo.CalendarItemVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.meetedit.MeetEditFragment;
import com.belrazo.mepsdk.util.RecurringMeetUtils;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The "Meetings" tab: a strip of days above the meets by day. Tapping a day scrolls the list to
 * it; tapping a meet opens its details; its button starts, joins or returns to it. Schedule
 * opens the meet editor for a new meet.
 */
public class MeetingsFragment extends BaseFragment implements CalendarView, View.OnClickListener,
        CalendarDayViewHolder.OnDayClickListener {
    private CalendarPresenter presenter;
    private TextView titleView;
    private TextView emptyView;
    private RecyclerView dayStrip;
    private RecyclerView meetList;
    private final List<CalendarDayVO> days = new ArrayList<>();
    private final List<CalendarItemVO> items = new ArrayList<>();
    /**
     * The list's rows: a day's header (the day's first item) then its meet, one entry per row.
     */
    private final List<CalendarItemVO> rows = new ArrayList<>();
    /**
     * Parallel to rows, index for index: true marks a day header row and false a meet row.
     * MeetAdapter's view type is read from here, so both lists must always change together.
     */
    private final List<Boolean> headerRows = new ArrayList<>();
    /**
     * Position of the highlighted day in days; -1 means none is highlighted yet.
     */
    private int selectedDay = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new CalendarPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_meetings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        emptyView = (TextView) view.findViewById(R.id.tv_empty);
        dayStrip = (RecyclerView) view.findViewById(R.id.rv_days);
        dayStrip.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        dayStrip.setAdapter(new DayAdapter());
        meetList = (RecyclerView) view.findViewById(R.id.rv_meets);
        meetList.setLayoutManager(new LinearLayoutManager(getContext()));
        meetList.setAdapter(new MeetAdapter());
        view.findViewById(R.id.btn_schedule).setOnClickListener(this);
        presenter.attachView(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto refresh runs only while the fragment is resumed and is stopped again in onPause,
        // before super.onPause.
        presenter.startAutoRefresh();
    }

    @Override
    public void onPause() {
        presenter.stopAutoRefresh();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached with the views it updates; it is only cleaned up in onDestroy.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.cleanup();
        super.onDestroy();
    }

    /**
     * The details a row opened (request 133) hand back the meet to start, or with
     * "join_meer_flag" to join.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
            // The extra holds a Parcels-wrapped UserBinderVO, which is converted back to a
            // UserBinder before the presenter is called.
            UserBinderVO meet = Parcels.unwrap(data.getParcelableExtra("arg_meet_from_calendar"));
            if (data.getBooleanExtra("join_meer_flag", false)) {
                presenter.joinMeet(meet.toUserBinder());
            } else {
                presenter.startMeet(meet.toUserBinder());
            }
        }
    }

    /**
     * A row opens the meet's details; its action button carries a MeetTag (0 start, 1 join, 2
     * return); the play views play the recording.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (v.getId() == R.id.btn_schedule) {
            UiUtils.showFragment(getActivity(), MXStackActivity.class, MeetEditFragment.class.getName(), null,
                    MeetEditFragment.TAG);
        } else if (tag instanceof UserBinder) {
            // A plain UserBinder tag marks a row. The details screen is opened with this fragment,
            // so its result returns to onActivityResult.
            RecurringMeetUtils.startMeetFromCalendar(getActivity(), this, (UserBinder) tag);
        } else if (tag instanceof MeetViewHolder.MeetTag) {
            MeetViewHolder.MeetTag meetTag = (MeetViewHolder.MeetTag) tag;
            if (v.getId() == R.id.btn_action) {
                if (meetTag.action == 0) {
                    presenter.startMeet(meetTag.meet);
                } else if (meetTag.action == 2) {
                    ActivityRegistry.openMeet(getActivity(), null);
                } else {
                    presenter.joinMeet(meetTag.meet);
                }
            } else {
                // Any other view carrying a MeetTag is a play view. It does nothing unless the
                // meet has a recording with a URL.
                Attachment2 recording = meetTag.meet.getMeetRecordResource();
                if (recording != null && recording.getUrl() != null) {
                    UiUtils.playMedia(getActivity(), recording.getUrl());
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The strip highlight, the presenter's date and the list position are updated in this
        // order for the same tapped day.
        selectDay(position);
        Date date = days.get(position).getDate();
        presenter.setSelectedDate(date);
        scrollToDay(date);
    }

    private void selectDay(int position) {
        selectedDay = position;
        dayStrip.getAdapter().notifyDataSetChanged();
    }

    /**
     * Compares formatted day strings, so the time of day in date does not matter. A day's header
     * row comes before its meets, so the first match lands on the header. If no row has that day,
     * the list stays where it is.
     */
    private void scrollToDay(Date date) {
        String day = CalendarDateUtils.formatDay(date.getTime());
        for (int i = 0; i < rows.size(); i++) {
            if (day.equals(rows.get(i).getDay())) {
                ((LinearLayoutManager) meetList.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }

    /**
     * Flattens items into rows, adding a header whenever an item's day differs from the one
     * before. Example: items A(Mon, meet m1), B(Mon, meet m2), C(Tue, no meet) give rows A, A, B,
     * C with headerRows true, false, false, true. The header and the first meet row hold the same
     * item object. An item without a meet only contributes a header if it starts a new day. Items
     * are assumed to arrive grouped by day, because only neighbours are compared.
     */
    private void rebuildRows() {
        rows.clear();
        headerRows.clear();
        String lastDay = null;
        for (CalendarItemVO item : items) {
            if (!item.getDay().equals(lastDay)) {
                lastDay = item.getDay();
                rows.add(item);
                headerRows.add(true);
            }
            if (item.getMeet() != null) {
                rows.add(item);
                headerRows.add(false);
            }
        }
        // The empty text follows the rebuilt rows, so a list made only of day headers still hides
        // it.
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        meetList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Detaching and attaching the view again to the presenter, instead of editing items here, is
     * how invitee and meet changes reach this list.
     */
    private void reload() {
        presenter.detachView();
        presenter.attachView(this);
    }

    @Override
    public void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showInvitees(InviteesVO invitees) {
        reload();
    }

    @Override
    public void onAudioCallJoined(UserBinder meet) {
        ActivityRegistry.openMeet(getActivity(), null);
    }

    @Override
    public void appendDayItems(List<CalendarItemVO> dayItemList, int delayTime) {
        // delayTime is ignored. Items are appended and every row is rebuilt at once.
        items.addAll(dayItemList);
        rebuildRows();
    }

    @Override
    public void replaceDayItems(List<CalendarItemVO> dayItemList, int delayTime) {
        // Clearing first and then delegating means a replace goes through the same
        // append-and-rebuild path.
        items.clear();
        appendDayItems(dayItemList, delayTime);
    }

    @Override
    public void appendDayHeaders(List<CalendarDayVO> dayHeaderList, int delayTime) {
        // Only the strip is notified. selectedDay is kept as a position and is not adjusted when
        // days change.
        days.addAll(dayHeaderList);
        dayStrip.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void replaceDayHeaders(List<CalendarDayVO> dayHeaderList, int delayTime) {
        days.clear();
        appendDayHeaders(dayHeaderList, delayTime);
    }

    @Override
    public void onMeetStarted(String meetId) {
        ActivityRegistry.openMeet(getActivity(), null);
    }

    @Override
    public void showMeets(List<UserBinder> meets) {
        reload();
    }

    @Override
    public void addMeets(List<UserBinder> meets) {
        reload();
    }

    @Override
    public void removeMeets(List<UserBinder> meets) {
        // Keeps each item whose meet matches none of the given meets according to
        // BinderUtils.isSameBinder, then replaces the whole item list so the rows are rebuilt.
        List<CalendarItemVO> kept = new ArrayList<>();
        for (CalendarItemVO item : items) {
            boolean removed = false;
            for (UserBinder meet : meets) {
                removed |= BinderUtils.isSameBinder(meet, item.getMeet());
            }
            if (!removed) {
                kept.add(item);
            }
        }
        replaceDayItems(kept, 0);
    }

    @Override
    public void showStartingMeet() {
        showProgress();
    }

    @Override
    public void refreshView() {
        meetList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void setTitle(String startDateOfWeek) {
        titleView.setText(startDateOfWeek);
    }

    @Override
    public void setSelectedDate(Date selectedDate) {
        // The highlighted day is found by formatted day string. If no strip entry matches, the
        // highlight is left as it was, but the list still scrolls to the date.
        String day = CalendarDateUtils.formatDay(selectedDate.getTime());
        for (int i = 0; i < days.size(); i++) {
            if (day.equals(CalendarDateUtils.formatDay(days.get(i).getDate().getTime()))) {
                selectDay(i);
                dayStrip.scrollToPosition(i);
                break;
            }
        }
        scrollToDay(selectedDate);
    }

    @Override
    public void showProgress() {
        ProgressHelper.show(getActivity(), null, false);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.hide();
    }

    private class DayAdapter extends RecyclerView.Adapter<CalendarDayViewHolder> {
        @Override
        public CalendarDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_item_calendar_day, parent, false);
            // Each strip cell is created 48dp wide, converted to pixels for the current screen
            // density.
            int width = UiUtils.dpToPx(parent.getContext(), 48);
            return new CalendarDayViewHolder(parent.getContext(), view, width, 0, MeetingsFragment.this);
        }

        @Override
        public void onBindViewHolder(CalendarDayViewHolder holder, int position) {
            holder.bind(days.get(position), position, selectedDay);
        }

        @Override
        public int getItemCount() {
            return days.size();
        }
    }

    private class MeetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One DateHeaderBinder is shared by every header row and is applied when the row is bound.
         */
        private final DateHeaderBinder headerBinder = new DateHeaderBinder(getContext());

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a date header and 1 is a meet row. onCreateViewHolder picks the
            // layout from this value.
            return headerRows.get(position) ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                // A header needs no behaviour of its own, so an anonymous ViewHolder only holds
                // the inflated view for the header binder.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.mep_item_date_header, parent, false)) {
                };
            }
            View view = inflater.inflate(R.layout.mep_item_calendar_meet, parent, false);
            return new MeetViewHolder(parent.getContext(), view, MeetingsFragment.this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MeetViewHolder) {
                ((MeetViewHolder) holder).bind(rows.get(position));
            } else {
                headerBinder.bind(holder.itemView, rows.get(position), position);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
