/*
 * Full-screen meet control screen. It creates its presenter, hosts a ParticipantsFragment in a
 * retained child fragment manager, and wires the mute, video, screen share, co-browse, leave and
 * end buttons to presenter calls. refresh copies the presenter's state into button labels and
 * visibility, and it closes the activity once the meet is no longer started; presenter and event
 * callbacks mostly funnel into refresh or onMeetEnded. Screen sharing first asks for the system's
 * capture consent, and on approval a foreground ScreenShareService receives the consent data. The
 * remaining view callbacks have empty bodies, so those events leave the screen unchanged.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.annotation.model.AnnotationElement;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.meet.participant.ParticipantsFragment;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk2.meet.model.CallState;

public class MeetControlFragment extends AbsMeetFragment implements MeetControlView {

    /**
     * Request code that onActivityResult matches to pick out the capture-consent result from other
     * results.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 20220;

    private ParticipantsFragment participantFragment;
    private Button muteButton;
    private Button videoButton;
    private Button shareScreenButton;
    private View endButton;

    @Override
    protected void onMeetReady() {
        super.initMeetViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without initialized AppResources the activity is finished and no presenter is created;
        // presenter stays null, so refresh returns early.
        if (!AppResources.getInstance().isInitialized()) {
            if (!getActivity().isFinishing()) {
                getActivity().finish();
            }
            return;
        }

        // The presenter is created and initialized here, but it is attached to this view only in
        // onViewCreated.
        this.presenter = new MeetControlPresenterImpl();
        this.presenter.initialize(null);
        FloatingMeetManager.getInstance().setFullScreen(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager retainedChildFragmentManager = super.getRetainedChildFragmentManager();
        // An existing list fragment in the container is reused before a new one is added, so
        // re-creation does not stack two lists. setHost runs on both paths.
        participantFragment = (ParticipantsFragment) FragmentUtils.findFragment(retainedChildFragmentManager, R.id.meet_control_container);
        if (participantFragment == null) {
            participantFragment = new ParticipantsFragment();
            FragmentUtils.addFragment(retainedChildFragmentManager, participantFragment, null, null, R.id.meet_control_container);
        }
        participantFragment.setHost(this);

        muteButton = view.findViewById(R.id.btn_mute);
        endButton = view.findViewById(R.id.btn_end);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If audio has not started, the first press starts it with no callback; otherwise
                // the press flips the mute state. For example, audio on and unmuted leads to
                // setMicrophoneMuted(true).
                if (!presenter.isAudioOn()) {
                    presenter.startAudio(null);
                } else {
                    presenter.setMicrophoneMuted(!presenter.isAudioMuted());
                }
            }
        });
        videoButton = view.findViewById(R.id.btn_video);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.toggleVideo();
            }
        });
        shareScreenButton = view.findViewById(R.id.btn_share_screen);
        shareScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping is immediate, but starting needs the user's consent first, and the
                // result arrives in onActivityResult.
                if (presenter.isScreenSharing()) {
                    presenter.stopScreenShare();
                } else {
                    MediaProjectionManager manager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
                }
            }
        });
        view.findViewById(R.id.btn_cobrowse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityRegistry.showFragment(getContext(), StartCoBrowseFragment.class, null);
            }
        });
        view.findViewById(R.id.btn_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.leaveMeet();
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.endMeet();
            }
        });

        // Attachment and the first refresh come after every button is bound, so refresh finds
        // muteButton set.
        Presenter p = presenter;
        if (p != null) {
            p.attachView(this);
        }
        refresh();
    }

    /**
     * With the capture permission given, the screen share service shares the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused or cancelled consent does nothing, and the share button keeps its previous
        // label.
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK) {
            ContextCompat.startForegroundService(getContext(), new Intent(getContext(), ScreenShareService.class)
                    .putExtra("permission_data", data));
        }
    }

    @Override
    protected void onMeetPaused() {
        MeetControlPresenter presenter = this.presenter;
        // The list is refreshed on pause only when the presenter reports it visible and the child
        // fragment exists.
        if (presenter != null && presenter.isParticipantListVisible() && participantFragment != null) {
            participantFragment.refreshList();
        }
        super.onMeetPaused();
    }

    /**
     * Shows the meet as it stands: the roster, whether I am muted, my video, the end button for the host; a
     * meet that is over closes the screen.
     */
    @Override
    public void refresh() {
        // Returns while the presenter is missing (resources not initialized) or before the views
        // are bound.
        if (presenter == null || muteButton == null) {
            return;
        }
        if (!presenter.isMeetStarted()) {
            onMeetEnded();
            return;
        }
        // The label reads Unmute when audio has not started or is muted. For example, audio off
        // gives muted true and the label Unmute.
        setAudioMuted(!presenter.isAudioOn() || presenter.isAudioMuted());
        updateControls(presenter.isAudioOn(), presenter.isVideoOn());
        shareScreenButton.setText(presenter.isScreenSharing() ? R.string.Stop_Sharing : R.string.Share_Screen);
        // Only the host sees the end button; other participants still have leave.
        endButton.setVisibility(presenter.isHost() ? View.VISIBLE : View.GONE);
        refreshParticipants();
    }

    @Override
    public void onEvent(Object event) {
        refresh();
    }

    @Override
    public void refreshView() {
        refresh();
    }

    @Override
    public void refreshParticipants() {
        if (participantFragment != null) {
            participantFragment.refreshList();
        }
    }

    @Override
    public void setAudioMuted(boolean muted) {
        muteButton.setText(muted ? R.string.Unmute : R.string.Mute);
    }

    @Override
    public void onMeetEnded() {
        // getActivity is null once detached, and the finishing check stops a second finish when
        // several end callbacks arrive.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public void onSessionEnd() {
        // Session end, close, finish and end-with-error all close the screen through onMeetEnded.
        onMeetEnded();
    }

    @Override
    public void onMeetClosed() {
        onMeetEnded();
    }

    @Override
    public void onFinish() {
        onMeetEnded();
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // Only the message text is shown, and the screen stays open.
        UiUtils.showError(getContext(), errMsg);
    }

    @Override
    public void showErrorDialog(int errCode, String errMsg) {
        onError(errCode, errMsg);
    }

    /**
     * This override and the other empty ones below satisfy MeetControlView; calls to them leave
     * the screen unchanged.
     */
    @Override
    public void showSwitchCamera() {
    }

    @Override
    public void setVideoVisible(boolean visible) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideControlsPanel() {
    }

    @Override
    public void showJoinMessage(String sessionKey, String joinUrl) {
    }

    @Override
    public void showSettingsPanel() {
    }

    @Override
    public void clearAnnotations() {
    }

    @Override
    public void showTitle(String title) {
    }

    @Override
    public void setRecording(boolean recording) {
    }

    @Override
    public void hideWaitingRoom() {
    }

    @Override
    public void showCount(String title, int participants) {
    }

    @Override
    public void setStatus(String status) {
    }

    @Override
    public void setScreenShareEnabled(boolean enabled) {
    }

    @Override
    public void drawAnnotation(RectF ratioRect, AnnotationElement annotation, boolean eraserMode) {
    }

    @Override
    public void onEndWithError(int errCode, String errMsg) {
        onMeetEnded();
    }

    @Override
    public void showWaitingRoom() {
    }

    @Override
    public void updateControls(boolean isAudioOn, boolean isVideoOn) {
        // Only the video label changes here; the audio label is handled by setAudioMuted from
        // refresh.
        videoButton.setText(isVideoOn ? R.string.Stop_Video : R.string.Start_Video);
    }

    @Override
    public void setRecordingTime(int seconds) {
    }

    @Override
    public void setShareEnabled(boolean enabled) {
    }

    @Override
    public void hideChat() {
    }

    @Override
    public void onSessionError(int errCode, String errMsg) {
        // A session error is shown the same way as onError and does not close the screen.
        onError(errCode, errMsg);
    }

    @Override
    public void onBinderLoaded(UserBinder binder, Folder folder) {
    }

    @Override
    public void showPermissionPrompt() {
    }

    @Override
    public void onViewportChanged(boolean visible, RectF rectF) {
    }

    @Override
    public void onJoinFailed(MeetError meetError) {
    }

    @Override
    public void setParticipantsVisible(boolean visible) {
    }

    @Override
    public void onParticipantLeft(MeetRecording message) {
    }

    @Override
    public void onPermissionDenied() {
    }

    @Override
    public void setToolbarState(boolean isAudioOn, boolean isVideoOn, boolean isMyShared) {
    }

    @Override
    public void showAudioPanel() {
    }

    @Override
    public void showOrgName(String orgName) {
    }

    @Override
    public void showShareMenu() {
    }

    @Override
    public void showLoadingDialog() {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCallStateChanged(CallState state) {
    }

    @Override
    public void onMeetResumed() {
    }

    @Override
    public void onMeetCleared() {
    }

    @Override
    public void setChatEnabled(boolean enabled) {
    }

    @Override
    public void onMeetJoined() {
    }

    @Override
    public void setChatBadge(int numberOfContents) {
    }

    @Override
    public void setOrgId(String orgId) {
    }

    @Override
    public void setRecordingState(MeetSession.SessionStatus state) {
    }

    @Override
    public void onParticipantJoined(MeetRecording message) {
    }

    @Override
    public void onUserJoinFailed(MeetError meetError) {
    }

    @Override
    public void onCustomEvent(Object event) {
    }

    @Override
    public void onCallEnded() {
    }

    @Override
    public void onRecordingStarted() {
    }

    @Override
    public void onLeaveFailed(MeetError meetError) {
    }

    @Override
    public void onCameraSwitched() {
    }

    @Override
    public void setParticipantCount(int count) {
    }

    @Override
    public void onPermissionGranted() {
    }

    @Override
    public void showChat() {
    }

    @Override
    public void onRecordingStopped() {
    }

    @Override
    public void showParticipants() {
    }

    @Override
    public void onWarning(int errCode, String errMsg) {
    }

    @Override
    public void onScreenShareStopped() {
    }
}
