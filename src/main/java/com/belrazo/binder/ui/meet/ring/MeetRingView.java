/*
 * Screen callbacks used by the ring presenter: meet, user and end events, the brand name, opening
 * the join fragment with or without a session code, and dismissal.
 */
package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Binder;

public interface MeetRingView extends BaseView {
    void onMeetJoined();

    void setBrandName(String name);

    void onUserJoined();

    void openMeetFragmentWithSession(Binder binder, String sessionCode);

    void openMeetFragment(Binder binder);

    void dismiss();

    void onMeetEnded();
}
