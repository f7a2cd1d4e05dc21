package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.meet.participant.ParticipantsFragment;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.mepsdk.R;

/**
 * Hosts the meet controls and places the participant list in meet_control_container.
 */
public class MeetControlFragment extends AbsMeetFragment {

    private ParticipantsFragment participantFragment;

    @Override
    protected void onMeetReady() {
        super.initMeetViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When app resources are not initialized, the activity is finished and no presenter is
        // created. The later null checks on presenter rely on this.
        if (!AppResources.getInstance().isInitialized() && !getActivity().isFinishing()) {
            getActivity().finish();
            return;
        }

        this.presenter = new MeetControlPresenterImpl();
        this.presenter.initialize(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The retained child manager may still hold the list fragment after recreation. Reusing it
        // avoids adding a second copy. setHost runs on both paths so the list points at this
        // instance.
        FragmentManager retainedChildFragmentManager = super.getRetainedChildFragmentManager();
        participantFragment = (ParticipantsFragment) FragmentUtils.findFragment(retainedChildFragmentManager, R.id.meet_control_container);
        if (participantFragment == null) {
            participantFragment = new ParticipantsFragment();
            FragmentUtils.addFragment(retainedChildFragmentManager, participantFragment, null, null, R.id.meet_control_container);
        }
        participantFragment.setHost(this);

        Presenter p = presenter;
        if (p != null) {
            p.attachView(this);
        }
    }

    @Override
    protected void onMeetPaused() {
        // Refreshes only while the list is visible, then lets the base class pause.
        MeetControlPresenter presenter = this.presenter;
        if (presenter != null && presenter.isParticipantListVisible() && participantFragment != null) {
            participantFragment.refreshList();
        }
        super.onMeetPaused();
    }
}
