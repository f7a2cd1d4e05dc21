/*
 * Presenter contract for joining a meeting link; it is initialized with the domain string and
 * drives a MeetJoinView.
 */
package com.belrazo.mepwl.meet;

import com.belrazo.binder.common.mvp.Presenter;

public interface MeetJoinPresenter extends Presenter<MeetJoinView, String> {
    void joinMeetDomain(String domain);
    boolean isDomainAccount(String domain);
    void openMeetLink(String meetId, boolean isPrivateMeet);
}
