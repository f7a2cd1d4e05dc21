package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetControlPresenter;
import com.belrazo.mepsdk.R;

/**
 * Base of the fragments shown while a meet runs: onMeetReady when the fragment resumes with a meet
 * in progress, onMeetPaused when it pauses. The open panel and the meet link survive recreation.
 */
public abstract class AbsMeetFragment extends BaseFragment {

    int mPanelId;
    String mMeetLink;
    protected MeetControlPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AbsMeetFragment$$Icepick<AbsMeetFragment>().restore(this, savedInstanceState);
    }

    /**
     * The meet screen is a container for the panels the subclasses place in it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meet, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        new AbsMeetFragment$$Icepick<AbsMeetFragment>().save(this, outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LiveMeetManager.isMeetInProgress()) {
            onMeetReady();
        }
    }

    @Override
    public void onPause() {
        onMeetPaused();
        super.onPause();
    }

    protected void onMeetReady() {
    }

    protected void onMeetPaused() {
    }

    /**
     * Sets up the views that show the meet; the base has none.
     */
    protected void initMeetViews() {
    }

    /**
     * The child fragment manager, which keeps the child fragments across recreation of this one.
     */
    protected FragmentManager getRetainedChildFragmentManager() {
        return getChildFragmentManager();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }
}
