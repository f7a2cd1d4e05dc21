package com.belrazo.binder.ui.meet.ring;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Rings this user for the meet RingCallManager holds as the last ring call; its host is the
 * caller. Accept joins the meet, decline dismisses the ring.
 */
public class MeetRingActivity extends BaseMeetRingActivity {

    private UserBinder meet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BaseEntity ring = RingCallManager.getInstance().getLastRingCall();
        meet = ring instanceof UserBinder ? (UserBinder) ring : null;
        presenter = new MeetRingPresenterImpl();
        if (meet != null) {
            presenter.initialize(meet);
        }
        super.onCreate(savedInstanceState);
        presenter.attachView(this);
    }

    @Override
    protected void onAcceptClicked(View v) {
        presenter.checkAndJoinMeet(getMeetId());
    }

    @Override
    protected void onDeclineClicked(View v) {
        presenter.dismissRing(true);
    }

    /**
     * An action started from the ring screen finished; the ring ends.
     */
    void onActionDone(View v) {
        closeRingScreen();
    }

    @Override
    protected String getMeetId() {
        return meet == null ? null : meet.getMeetSessionKey();
    }

    @Override
    protected String getCallerName() {
        Member host = getCallerUser();
        return host == null ? null : host.getName();
    }

    @Override
    protected Member getCallerUser() {
        return meet == null ? null : meet.getMeetHost();
    }

    /**
     * A call rings as incoming: it names its caller only by text.
     */
    @Override
    protected boolean isIncomingRing() {
        return RingCallManager.RingCallType.UC.name().equals(getIntent().getStringExtra("ring_type"));
    }
}
