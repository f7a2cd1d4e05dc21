/*
 * Contract between the calendar screen and its presenter: loading meetings backward in time,
 * tracking the selected date and title, meeting actions (start, join, delete, invitees, audio
 * call), and a periodic refresh that startAutoRefresh and stopAutoRefresh switch on and off.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Date;

public interface CalendarPresenter extends Presenter<CalendarView, Void> {
    void stopAutoRefresh();

    void loadPreviousMeets(boolean repartScroll);

    Date getSelectedDate();

    void updateInvitees(UserBinder meetItem, InviteesVO invitees);

    void joinMeet(UserBinder meetItem);

    void deleteMeet(UserBinder meetItem);

    void startMeet(UserBinder meetItem);

    void getTitle();

    long getRangeEnd();

    void joinAudioCall(UserBinder meetItem);

    void setSelectedDate(Date date);

    void startAutoRefresh();
}
