/*
 * Loads meetings for the calendar, turns them into day headers and per-meeting rows for the view,
 * and carries out meeting actions. A query window [reqStartTime, reqEndTime] starts 30 days before
 * today and ends 30 days ahead. When a query comes back empty, the window slides back 60 days at a
 * time until it passes the current user's creation time. Calls go initialize, attachView, actions,
 * detachView, cleanup, because attachView needs the interactor that initialize creates. Interactor
 * callbacks and EventBus events forward incremental changes, and an optional timer asks the view
 * to refresh.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.CalendarInteractor;
import com.belrazo.binder.model.interactor.CalendarInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CalendarDateUtils;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.binder.ui.vo.CalendarDayVO;
import com.belrazo.binder.ui.vo.CalendarItemVO;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CalendarPresenterImpl implements CalendarPresenter, CalendarInteractor.OnMeetsChangedListener {
    private static final String TAG = "CalendarPresenterImpl";
    private CalendarView view;
    private CalendarInteractor interactor;
    /**
     * Date behind the title; attachView resets it to now, and updateTitle overwrites it.
     */
    private Date selectedDate;
    private Map<String, List<UserBinder>> meetsByDate = new HashMap<>();
    private List<String> dateKeys = new ArrayList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter;
     * refreshView posts through it so Timer ticks reach the view on that thread.
     */
    private Handler handler = new Handler();
    private Timer refreshTimer;
    /**
     * Current query window in epoch milliseconds; attachView sets it and loadPreviousMeets moves
     * it backward.
     */
    private long reqStartTime = 0;
    private long reqEndTime = 0;

    /**
     * Builds one header per distinct day that has a meeting and one row per meeting, in start-time
     * order. It then either appends them (isRepartScroll) or replaces the view's lists. With a
     * null list, only the headers added by the append branch reach the view.
     */
    private void renderMeets(List<UserBinder> meets, boolean isRepartScroll) {
        List<String> dateStrs = new ArrayList();
        List<CalendarDayVO> dayHeaders = new ArrayList();
        List<CalendarItemVO> days = new ArrayList();
        if (meets != null) {
            // The sort is in place; loadMeets passes a copy. Sorting lets the break below drop
            // every meeting after the first one past getRangeEnd, which is recomputed for each
            // meeting.
            Collections.sort(meets, meetComparator);

            for (UserBinder meet : meets) {
                if (meet != null) {
                    meet.setCacheEnabled(true);
                    long eventTime = BinderUtils.getStartTime(meet);
                    if (eventTime > this.getRangeEnd()) {
                        break;
                    }

                    // The day string is the dedup key: the first meeting of a day adds its header,
                    // and later meetings on that day only add rows.
                    String dateStr = CalendarDateUtils.formatDay(eventTime);
                    Date date = CalendarDateUtils.parseDay(dateStr);
                    if (!dateStrs.contains(dateStr)) {
                        dateStrs.add(dateStr);
                        dayHeaders.add(new CalendarDayVO(date, true));
                    }

                    days.add(new CalendarItemVO(date, dateStr, meet));
                } else {
                    return;
                }
            }
        }

        if (isRepartScroll) {
            // add a header for each of the next 30 days that has no meet
            GregorianCalendar calendar = new GregorianCalendar();
            Date currentDate = calendar.getTime();
            calendar.add(5, 30);
            Date endDate = calendar.getTime();
            // Covers today plus the next 29 days, each at the current time of day, and stops on
            // reaching the instant 30 days ahead. The calendar is reset to dayDate on each pass,
            // so add(5, 1) (field 5 is Calendar.DATE) steps exactly one day.
            for (Date dayDate = currentDate; dayDate.before(endDate); dayDate = calendar.getTime()) {
                calendar.setTime(dayDate);
                String dateStr = CalendarDateUtils.formatDay(dayDate.getTime());
                if (!dateStrs.contains(dateStr)) {
                    dateStrs.add(dateStr);
                    // dayDate is the same object as currentDate only on the first pass. So an
                    // empty row is added for today only when today has no meeting but some other
                    // meeting was loaded.
                    if (dayDate == currentDate && (meets != null && meets.size() > 0)) {
                        days.add(new CalendarItemVO(dayDate, dateStr, null));
                    }
                    dayHeaders.add(new CalendarDayVO(dayDate, false));
                }
                calendar.add(5, 1);
            }
            // Headers added in this loop follow the meeting headers, so all headers are re-sorted
            // by date; the rows are not re-sorted.
            Collections.sort(dayHeaders, this.dayComparator);
            if (this.view != null) {
                this.view.appendDayHeaders(dayHeaders, 0);
                this.view.appendDayItems(days, 0);
                this.updateTitle(this.selectedDate);
            }
        } else if (this.view != null) {
            // The replace path also pushes selectedDate back to the view; the append path does
            // not.
            this.view.replaceDayHeaders(dayHeaders, 0);
            this.view.replaceDayItems(days, 0);
            this.view.setSelectedDate(this.selectedDate);
            this.updateTitle(this.selectedDate);
        }
    }


    /**
     * Queries the current window. A non-empty result is rendered. An empty one slides the window
     * back through loadPreviousMeets, which calls this method again, so one call can chain several
     * queries. Does nothing while the interactor is null, which is the case before initialize and
     * after cleanup.
     */
    private void loadMeets(final boolean isRepartScroll) {
        if (this.interactor != null) {
            this.interactor.queryMeets(this.reqStartTime, this.reqEndTime, new Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> meets) {
                    Log.d(CalendarPresenterImpl.TAG, "loadMeets: response = {}", meets != null ? meets.size() : 0);
                    if (meets != null && !meets.isEmpty()) {
                        renderMeets(new ArrayList<>(meets), isRepartScroll);
                    } else {
                        // nothing in this range: keep going back until the account's creation time
                        if (reqEndTime > MyProfileInteractorImpl.getInstance().getCurrentUser().getCreatedTime()) {
                            loadPreviousMeets(isRepartScroll);
                        } else {
                            renderMeets(null, isRepartScroll);
                        }
                    }
                    // Runs after every completed response, including one that has just started
                    // another query.
                    if (view != null) {
                        view.hideProgress();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (CalendarPresenterImpl.this.view != null) {
                        CalendarPresenterImpl.this.view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Moves a timestamp backward by shiftedDays calendar days, keeping the local time. For
     * example, shiftDays(t, 60) is 60 days before t.
     */
    private long shiftDays(long timestamp, int shiftedDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.add(5, -shiftedDays);
        return calendar.getTimeInMillis();
    }

    /**
     * Orders by start time using the sign of the long difference, which avoids the truncation a
     * cast to int would cause; equal times compare as 0.
     */
    private Comparator<UserBinder> meetComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder meet1, UserBinder meet2) {
            long date1 = BinderUtils.getStartTime(meet1);
            long date2 = BinderUtils.getStartTime(meet2);
            if (date1 == date2) {
                return 0;
            } else {
                return date1 - date2 > 0 ? 1 : -1;
            }
        }
    };

    /**
     * Applies the same ordering rule to day headers, by their date.
     */
    private Comparator<CalendarDayVO> dayComparator = new Comparator<CalendarDayVO>() {
        @Override
        public int compare(CalendarDayVO day1, CalendarDayVO day2) {
            long date1 = day1.getDate().getTime();
            long date2 = day2.getDate().getTime();
            if (date1 == date2) {
                return 0;
            } else {
                return date1 - date2 > 0 ? 1 : -1;
            }
        }
    };


    /**
     * Called from the Timer thread; posting moves the view call to the handler's thread and
     * re-checks the view there, since detachView may have cleared it in between.
     */
    private void refreshView() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (CalendarPresenterImpl.this.view != null) {
                    CalendarPresenterImpl.this.view.refreshView();
                }

            }
        });
    }

    /**
     * Also stores the date as selectedDate, so both setSelectedDate and getTitle end up here; 308
     * is the flag set passed to DateUtils.formatDateTime.
     */
    private void updateTitle(Date selected) {
        selectedDate = selected;
        if (view != null) {
            view.setTitle(DateUtils.formatDateTime(AppResources.getAppContext(), selected.getTime(), 308));
        }
    }

    /**
     * Starts a scheduled meeting hosted by the current user; the view is notified only if it is
     * still attached. The second updateMeetOptions argument is true only when the host is the
     * current user and host video is on.
     */
    private void startHostedMeet(final UserBinder meetItem) {
        if (this.view != null) {
            this.view.showStartingMeet();
        }

        LiveMeetManager.getInstance().startScheduledMeet(meetItem, null, new LiveMeetManager.MeetStartCallback() {
            @Override
            public void onCompleted(String sessionKey) {
                if (CalendarPresenterImpl.this.view != null) {
                    MeetImpl meet = new MeetImpl(meetItem);
                    if (meetItem.getMeetHost().isMyself() && meetItem.isHostVideoOn()) {
                        LiveMeetManager.getInstance().updateMeetOptions(true, true);
                    } else {
                        LiveMeetManager.getInstance().updateMeetOptions(true, false);
                    }

                    CalendarPresenterImpl.this.view.onMeetStarted(sessionKey);
                    CalendarPresenterImpl.this.view.hideProgress();
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                if (CalendarPresenterImpl.this.view != null) {
                    CalendarPresenterImpl.this.view.hideProgress();
                }
            }
        });
    }

    /**
     * Midnight of the current day in the default time zone: fields 11 to 14 (hour of day, minute,
     * second, millisecond) are zeroed.
     */
    private long getStartOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Must run before attachView. It creates the interactor that attachView and every query path
     * check for null, and it registers for the EventBus events handled in onSubscribeEvent.
     */
    @Override
    public void initialize(Void args) {
        this.interactor = this.createInteractor();
        this.interactor.setOnMeetsChangedListener(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Cancels the timer and clears the field so that a later startAutoRefresh creates a new one;
     * this relies on startAutoRefresh having run first.
     */
    @Override
    public void stopAutoRefresh() {
        this.refreshTimer.cancel();
        this.refreshTimer.purge();
        this.refreshTimer = null;
    }

    @Override
    public void onMeetsUpdated(List<UserBinder> meets) {
        Log.d(TAG, "onMeetsUpdated");
        if (this.view != null) {
            this.view.showMeets(meets);
        }

    }

    /**
     * Slides the window one 60-day step back, with the old start becoming the new end. For
     * example, after attachView the window runs from midnight 30 days ago to the end of the day 30
     * days ahead; the first call makes it 90 days ago to 30 days ago, both at midnight. Once the
     * new end is no longer after the user's creation time, it renders without querying and shows
     * the empty state.
     */
    @Override
    public void loadPreviousMeets(boolean repartScroll) {
        this.reqEndTime = this.reqStartTime;
        this.reqStartTime = this.shiftDays(this.reqStartTime, 60);
        Log.d(TAG, "loadPreviousMeets mReqStartTime = {}, mReqEndTime = {}", DateUtils3.formatTime(this.reqStartTime), DateUtils3.formatTime(this.reqEndTime));
        if (this.reqEndTime > MyProfileInteractorImpl.getInstance().getCurrentUser().getCreatedTime()) {
            this.loadMeets(repartScroll);
        } else {
            this.renderMeets((List) null, repartScroll);
            if (this.view != null) {
                this.view.showEmptyState();
            }
        }

    }

    /**
     * Package-private factory, so a subclass in this package can supply another interactor.
     */
    CalendarInteractor createInteractor() {
        return new CalendarInteractorImpl();
    }

    @Override
    public Date getSelectedDate() {
        return this.selectedDate;
    }

    /**
     * Resets state for a fresh view: selectedDate becomes now, progress is shown, and the cached
     * collections are cleared. The window is set to [midnight 30 days ago, end of the day 30 days
     * ahead] before an append-mode load. The subscribeMeets callback ignores its results.
     */
    @Override
    public void attachView(CalendarView view) {
        this.view = view;
        this.selectedDate = new Date();
        if (this.view != null) {
            this.view.showProgress();
        }

        if (this.interactor != null) {
            this.interactor.subscribeMeets(new Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> meets) {
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }

        if (this.meetsByDate != null) {
            this.meetsByDate.clear();
        }

        if (this.dateKeys != null) {
            this.dateKeys.clear();
        }

        this.reqStartTime = this.shiftDays(this.getStartOfToday(), 30);
        this.reqEndTime = this.getRangeEnd();
        Log.d(TAG, "onViewCreate mReqStartTime = {}, mReqEndTime = {}", DateUtils3.formatTime(this.reqStartTime), DateUtils3.formatTime(this.reqEndTime));
        this.loadMeets(true);
    }

    /**
     * Reloads the meeting, then shows the invitees passed in rather than anything from the
     * response; progress is hidden on both outcomes.
     */
    @Override
    public void updateInvitees(UserBinder meetItem, final InviteesVO invitees) {
        if (this.interactor != null) {
            if (this.view != null) {
                this.view.showProgress();
            }

            this.interactor.loadMeet(meetItem, new Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder meetItem) {
                    if (CalendarPresenterImpl.this.view != null) {
                        CalendarPresenterImpl.this.view.hideProgress();
                        CalendarPresenterImpl.this.view.showInvitees(invitees);
                    }

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (CalendarPresenterImpl.this.view != null) {
                        CalendarPresenterImpl.this.view.hideProgress();
                    }

                }
            });
        }

    }

    /**
     * The view is cleared first, so callbacks that arrive later skip their view calls.
     */
    @Override
    public void detachView() {
        this.view = null;
        if (this.meetsByDate != null) {
            this.meetsByDate.clear();
        }

        if (this.dateKeys != null) {
            this.dateKeys.clear();
        }
    }

    /**
     * Releases the interactor and unregisters from EventBus; initialize must run again before any
     * further load.
     */
    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * If a meeting is already live, this same session is brought to full screen, and any other
     * session is refused with only a log entry. Otherwise it joins by session key, skipping a
     * meeting whose key is empty, and passes the session key to the view once the host is
     * available.
     */
    @Override
    public void joinMeet(UserBinder meetItem) {
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isMeetOfBinder(meetItem.getMeetSessionKey())) {
                FloatingMeetManager.getInstance().switchToFullScreen();
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }

        } else {
            Log.d("CalendarPresenterImpl", "joinMeet meetId" + meetItem.getMeetSessionKey());
            if (!TextUtils.isEmpty(meetItem.getMeetSessionKey())) {
                if (this.view != null) {
                    this.view.showProgress();
                }
                LiveMeetManager.getInstance().joinMeetByMeetId(meetItem.getMeetSessionKey(), new LiveMeetManager.MeetStatusListener() {
                    @Override
                    public void onHostStateChanged(LiveMeetManager.HostStatus status) {

                    }

                    @Override
                    public void onHostAvailable(String sessionKey) {
                        LiveMeetManager.getInstance().updateMeetOptions(true, false);
                        if (CalendarPresenterImpl.this.view != null) {
                            CalendarPresenterImpl.this.view.onMeetStarted(sessionKey);
                            CalendarPresenterImpl.this.view.hideProgress();
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (CalendarPresenterImpl.this.view != null) {
                            CalendarPresenterImpl.this.view.hideProgress();
                        }

                    }
                }, null);
            }

        }
    }

    /**
     * Returns nothing; it re-sends the title for selectedDate to the view.
     */
    @Override
    public void getTitle() {
        this.updateTitle(this.selectedDate);
    }

    /**
     * Only toggles progress around the delete; the view's lists are not changed here.
     */
    @Override
    public void deleteMeet(UserBinder meetItem) {
        if (this.interactor != null) {
            if (this.view != null) {
                this.view.showProgress();
            }

            this.interactor.deleteMeet(meetItem, new Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder meetItem) {
                    if (CalendarPresenterImpl.this.view != null) {
                        CalendarPresenterImpl.this.view.hideProgress();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (CalendarPresenterImpl.this.view != null) {
                        CalendarPresenterImpl.this.view.hideProgress();
                    }

                }
            });
        }

    }

    /**
     * Invalid or non-meeting items are logged and ignored, and an already started meeting is
     * joined. An unstarted meeting is hosted unless another meeting is live. The peer is looked up
     * only for the log entry.
     */
    @Override
    public void startMeet(final UserBinder meetItem) {

        if (meetItem != null && meetItem.isMeet()) {
            if (meetItem.isMeetStarted()) {
                this.joinMeet(meetItem);
            } else {
                if (LiveMeetManager.isMeetInProgress()) {
                    Log.w(TAG, "startScheduledMeet(), meet already started!");
                    return;
                }

                Member peer = BinderUtils.getPeer(meetItem);
                Log.i(TAG, "startScheduledMeet: peer={}", peer);
                this.startHostedMeet(meetItem);

            }

        } else {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        }
    }

    /**
     * Returns the last millisecond of the day 30 days from now. For example, at any time on the
     * 1st of a 31-day month it gives 23:59:59.999 on the 31st. It is recomputed on each call, so
     * the bound moves with the clock.
     */
    @Override
    public long getRangeEnd() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(5, 30);
        calendar.set(11, 23);
        calendar.set(12, 59);
        calendar.set(13, 59);
        calendar.set(14, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Two action types make the view reload through showMeets(null); every other type is ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent actionEvent) {
        int event = actionEvent.getType();
        if (event == 146 || event == 147) {
            if (this.view != null) {
                this.view.showMeets(null);
            }
        }

    }

    /**
     * The returned session is stored in CallSessionHolder whether or not a view is still attached.
     */
    @Override
    public void joinAudioCall(final UserBinder meetItem) {
        if (this.view != null) {
            this.view.showProgress();
        }

        MeetImpl meet = new MeetImpl(meetItem);
        LiveMeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession session) {
                Log.i(TAG, "joinAudioCall: completed");
                CallSessionHolder callSessionHolder = CallSessionHolder.getInstance();
                callSessionHolder.setSession(session);
                if (CalendarPresenterImpl.this.view != null) {
                    CalendarPresenterImpl.this.view.hideProgress();
                    CalendarPresenterImpl.this.view.onAudioCallJoined(meetItem);
                }

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                if (CalendarPresenterImpl.this.view != null) {
                    CalendarPresenterImpl.this.view.hideProgress();
                }

            }
        });
    }

    /**
     * Turns caching on for each new meeting, as renderMeets does for loaded ones, before handing
     * the list to the view.
     */
    @Override
    public void onMeetsCreated(List<UserBinder> meets) {
        Log.d(TAG, "onMeetsCreated");
        Iterator iterator = meets.iterator();

        while(iterator.hasNext()) {
            UserBinder meet = (UserBinder)iterator.next();
            meet.setCacheEnabled(true);
        }

        if (this.view != null) {
            this.view.addMeets(meets);
        }

    }

    @Override
    public void onMeetsDeleted(List<UserBinder> meets) {
        Log.d(TAG, "onMeetsDeleted");
        if (this.view != null) {
            this.view.removeMeets(meets);
        }

    }

    @Override
    public void setSelectedDate(Date date) {
        this.selectedDate = date;
        this.updateTitle(date);
    }

    /**
     * Does nothing while a timer exists, so repeated calls do not stack; the first tick comes
     * after a full period rather than at once.
     */
    @Override
    public void startAutoRefresh() {
        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer();
            // refresh every 5 minutes
            this.refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    CalendarPresenterImpl.this.refreshView();
                }
            }, 300000, 300000);
        }
    }
}
