/*
 * Fragment that hosts the frame the shared main video view is drawn into, and forwards frame
 * events to its container. The video view is attached to this frame either on demand through
 * attachVideoWindow or, if setOwnerViewPending(true) was called before the views existed, right
 * after they are created. In both cases this happens only when a whiteboard provider is present.
 * On view teardown the owner is cleared if the frame still holds a child, and the container
 * listener is dropped on detach.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.mepsdk.R;

public class VideoFragment extends BaseFragment implements MXVideoFrame.OnEventListener {

    private MXVideoFrame videoFrame;

    /**
     * Set by the container before onViewCreated to ask for the video view to be attached as soon
     * as the frame exists.
     */
    private boolean ownerViewPending = false;
    private OnVideoFragmentActionListener listener;

    @Override
    public void onFrameEvent(MXVideoFrame view) {
        if (listener != null)
            listener.onVideoFrameEvent();
    }

    /**
     * Does nothing when there is no whiteboard provider or main view, or before onViewCreated has
     * set the frame.
     */
    public void attachVideoWindow() {
        if (LiveMeetManager.getInstance().hasWhiteBoardProvider()) {
            if (LiveMeetManager.getInstance().getVideoMainView() != null && videoFrame != null) {
                LiveMeetManager.getInstance().getVideoMainView().setOwnerView(videoFrame);
            }
        }
    }


    public void setOwnerViewPending(boolean peding) {
        ownerViewPending = peding;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Checks the activity first, then the parent fragment; a container that is neither throws,
        // so this fragment cannot run without a listener.
        if (activity instanceof OnVideoFragmentActionListener) {
            this.listener = (OnVideoFragmentActionListener) activity;
        } else if (getParentFragment() instanceof OnVideoFragmentActionListener) {
            this.listener = (OnVideoFragmentActionListener) getParentFragment();
        } else {
            throw new IllegalStateException(
                    "The container of video fragment must implement <OnVideoFragmentActionListener> interface!!");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_mxvideo, container, false);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // A non-empty frame is taken as holding the video view, so ownership is released before
        // the frame goes away.
        if (videoFrame.getChildCount() != 0) {
            if (LiveMeetManager.getInstance().getVideoMainView() != null) {
                LiveMeetManager.getInstance().getVideoMainView().setOwnerView(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so that frame events after detach are dropped by the null check in onFrameEvent.
        this.listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        videoFrame = view.findViewById(R.id.fl_video_container);
        videoFrame.setOnEventListener(this);
        if (ownerViewPending && LiveMeetManager.getInstance().hasWhiteBoardProvider()) {
            if (LiveMeetManager.getInstance().getVideoMainView() != null) {
                LiveMeetManager.getInstance().getVideoMainView().setOwnerView(videoFrame);
                // The pending path also resets the window to normal mode, which attachVideoWindow
                // does not do.
                LiveMeetManager.getInstance().getVideoMainView().setVideoWindowMode(VideoWindow.WindowMode.kAVVideoWindowModeNormal);
            }
        }
    }

    /**
     * Implemented by the hosting activity or parent fragment and called on each frame event.
     */
    public interface OnVideoFragmentActionListener {
        void onVideoFrameEvent();

    }
}
