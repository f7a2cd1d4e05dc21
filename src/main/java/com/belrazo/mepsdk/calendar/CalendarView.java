/*
 * Operations the presenter drives on the calendar screen: progress and empty states, and day
 * headers and per-meeting rows that are either replaced or appended. It also covers incremental
 * meeting add and remove, the title and selected date, and callbacks once a meeting or audio call
 * is joined.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.CalendarDayVO;
import com.belrazo.binder.ui.vo.CalendarItemVO;

import java.util.Date;
import java.util.List;

public interface CalendarView extends BaseView {
    void showEmptyState();
    void showInvitees(InviteesVO invitees);

    void onAudioCallJoined(UserBinder meet);

    void appendDayItems(List<CalendarItemVO> dayItemList, int delayTime);

    void onMeetStarted(String meetId);

    void showMeets(List<UserBinder> meets);

    void showStartingMeet();

    void removeMeets(List<UserBinder> meets);

    void refreshView();

    void replaceDayItems(List<CalendarItemVO> dayItemList, int delayTime);

    void addMeets(List<UserBinder> meets);

    void replaceDayHeaders(List<CalendarDayVO> dayHeaderList, int delayTime);

    void setTitle(String startDateOfWeek);

    void appendDayHeaders(List<CalendarDayVO> dayHeaderList, int delayTime);

    void setSelectedDate(Date selectedDate);
}
