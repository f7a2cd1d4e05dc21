/*
 * Runs a meet join through a JoinPresenter and closes the hosting activity once the join succeeds,
 * fails, is refused or the meet ends. onCreate builds a Binder from the argument's object id and
 * reads the optional session code. onViewCreated then either checks the binder's "session_key" or
 * only shows the waiting text. The presenter's callbacks chain from there: a checked room is
 * joined under the current user's name, a created room user waits for approval, and an approval or
 * an existing room leads to joinByMeetId. The joined flag decides whether onDestroy leaves the
 * room before the presenter is detached and cleaned up.
 */
package com.belrazo.binder.ui.meet.join;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

/**
 * The screen that joins a meet: it shows the meet and waits in the waiting room until admitted.
 * Its arguments name the meet ("BinderObjectVO") and whether video and audio start on. With a
 * "sessioncode" the user already knocked and waits; without one the meet's own key is checked and
 * joined, through its waiting room when it is a personal room.
 */
public class JoinFragment extends BaseFragment implements MeetJoinView {
    private JoinPresenter presenter;
    private Binder binder;
    private String sessionCode;
    private TextView statusText;
    /**
     * Set only in onMeetJoined; while it is false, onDestroy leaves the meet room, so closing
     * while waiting or after a failure drops the user from it.
     */
    private boolean joined;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are required: if getArguments() returns null, this line throws.
        BinderObjectVO binderVO = Parcels.unwrap(getArguments().getParcelable("BinderObjectVO"));
        binder = new Binder(binderVO.getObjectId());
        // Null means the user has not knocked yet, so onViewCreated starts with checkJoin.
        sessionCode = getArguments().getString("sessioncode");
        presenter = new MeetJoinPresenter();
        // init runs here, before attachView in onViewCreated, so the presenter knows its binder
        // before any view callback can arrive.
        presenter.init(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_meet_join, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusText = (TextView) mRootView.findViewById(R.id.tv_join_status);
        presenter.attachView(this);
        // With a session code no presenter call is made here; joining continues only when the
        // presenter calls onApproved.
        if (sessionCode == null) {
            presenter.checkJoin(binder.getString("session_key"));
        } else if (!joined) {
            statusText.setText(R.string.Waiting_for_the_host_to_let_you_in);
        }
    }

    @Override
    public void onDestroy() {
        // Leaving happens before detachView and cleanup, while the presenter is still fully set
        // up.
        if (!joined) {
            presenter.leaveMeetRoom();
        }
        presenter.detachView();
        presenter.cleanup();
        super.onDestroy();
    }

    private void close() {
        // A callback that arrives after the fragment is detached finds no activity and closes
        // nothing.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void showProgress() {
        statusText.setText(R.string.Joining);
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void onMeetJoined() {
        // Set before close so that onDestroy, which runs as the activity finishes, does not leave
        // the meet that was just joined.
        joined = true;
        ActivityRegistry.openMeet(getActivity(), null);
        close();
    }

    @Override
    public void onCheckJoinSuccess(String session, Binder room) {
        // The session and room from the check are passed straight on, with the name taken from the
        // current user's profile.
        presenter.joinRoom(session, room, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
    }

    @Override
    public void onPermissionDenied() {
        UiUtils.showToast(getActivity(), R.string.Access_denied);
        close();
    }

    @Override
    public void showError(int errorCode, String message) {
        // The code and message are dropped; every error ends like a failed join, with a toast and
        // the screen closed.
        onJoinFailed();
    }

    @Override
    public void onRoomExists(String session) {
        presenter.joinByMeetId(session);
    }

    @Override
    public void onRoomUserCreated(Binder room, String session) {
        // Kept so that onApproved can join this session later.
        sessionCode = session;
        statusText.setText(R.string.Waiting_for_the_host_to_let_you_in);
    }

    @Override
    public void onApproved() {
        presenter.joinByMeetId(sessionCode);
    }

    @Override
    public void onJoinFailed() {
        UiUtils.showToast(getActivity(), R.string.Join_Failed);
        close();
    }

    @Override
    public void onMeetEnded() {
        UiUtils.showToast(getActivity(), R.string.Meet_ended);
        close();
    }
}
