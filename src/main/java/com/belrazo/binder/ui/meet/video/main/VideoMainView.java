/*
 * Keeps the meet's thumbnail mode, window mode and a list of participant records, and moves itself
 * between owner views. The list uses MeetRecording equality: adding an equal record does nothing,
 * and updating replaces the equal entry in its place, so list order is kept.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.ui.meet.VideoWindow;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.meetsdk.MeetVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * The meet's video: the main picture and the participants' thumbnails. The joined video is shown
 * in it, and it is placed in its owner view.
 */
public class VideoMainView extends FrameLayout implements MeetVideo.VideoConfig {

    private final List<MeetRecording> participants = new ArrayList<>();
    /**
     * Starts collapsed, and the window starts in normal mode.
     */
    private MXVideoThumbsContainerView.ThumbsMode viewMode = MXVideoThumbsContainerView.ThumbsMode.COLLAPSED_MODE;
    private VideoWindow.WindowMode windowMode = VideoWindow.WindowMode.kAVVideoWindowModeNormal;

    public VideoMainView(Context context) {
        super(context);
    }

    /**
     * Moves this view into owner, or takes it out of its parent when owner is null.
     */
    public void setOwnerView(ViewGroup owner) {
        // The view is first removed from its old parent, because addView throws if the child
        // already has a parent.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (owner != null) {
            owner.addView(this);
        }
    }

    public MXVideoThumbsContainerView.ThumbsMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(MXVideoThumbsContainerView.ThumbsMode viewMode) {
        this.viewMode = viewMode;
    }

    public void setVideoWindowMode(VideoWindow.WindowMode windowMode) {
        this.windowMode = windowMode;
    }

    public void addParticipant(MeetRecording participant) {
        // An equal record already in the list is not added again.
        if (!participants.contains(participant)) {
            participants.add(participant);
        }
    }

    public void removeParticipant(MeetRecording participant) {
        // Only the first equal entry is removed; a missing record leaves the list unchanged.
        participants.remove(participant);
    }

    public void updateParticipant(MeetRecording participant) {
        // A record not in the list is ignored, not added.
        int index = participants.indexOf(participant);
        if (index >= 0) {
            participants.set(index, participant);
        }
    }

    public void updateParticipantVideo(MeetRecording participant) {
        // Video changes are handled like any other update, by replacing the stored record.
        updateParticipant(participant);
    }
}
