/*
 * Pre-join screen that shows a front-camera preview and two buttons to join a meet with or without
 * video. Its arguments decide the flow. With is_anonymous set, the email, name, password and
 * session code from createArguments drive an anonymous join. Otherwise a binder whose isUCMeet()
 * is true is joined as an audio call, and any other binder as a scheduled meet. A
 * MeetPresenterImpl created in onCreate does the work and calls back through MeetView, which shows
 * dialogs or opens the meet and closes this activity.
 */
package com.belrazo.binder.ui.meet.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.design.button.MaterialButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.meet.model.Meet;

import org.parceler.Parcels;

public class VideoPreviewFragment extends BaseFragment2<MeetPresenter> implements MeetView, View.OnClickListener {

    private UserBinder userBinder;
    private Toolbar toolbar;
    private CameraView cameraView;
    private ImageView errorIcon;
    private MaterialButton joinWithVideoButton;
    private MaterialButton joinWithoutVideoButton;

    /**
     * Set when the permission callback fires; lets onResume restart the preview after a pause.
     */
    private boolean cameraPermissionGranted;
    /**
     * True only when the arguments carry is_anonymous=true, as createArguments sets.
     */
    private boolean isAnonymous;

    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) (getActivity())).setSupportActionBar(toolbar);
            ((AppCompatActivity) (getActivity())).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) (getActivity())).getSupportActionBar().setTitle(null);
            toolbar.setNavigationIcon(R.drawable.chat_action_close);
            // The lighting filter multiplies by black and adds the fixed grey, so every pixel of
            // the close icon becomes that grey whatever its own colour.
            toolbar.getNavigationIcon().setColorFilter(new LightingColorFilter(Color.BLACK, Color.parseColor("#8A8A8E")));
        }
    }

    /**
     * Packs the anonymous join fields under the keys that onClick and onCreate read back, and sets
     * is_anonymous to true.
     */
    public static Bundle createArguments(String email, String userName, String pswd, String sesssionKey) {
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("userName", userName);
        args.putString("password", pswd);
        args.putString("sessioncode", sesssionKey);
        args.putBoolean("is_anonymous", true);
        return args;
    }

    private void setErrorIconVisible(boolean visible) {
        // Guarded so the permission callback can call it even when the icon view has not been
        // found.
        if (errorIcon != null) {
            errorIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showJoinError(final int errorCode, String errorMessage) {
        String msg;
        // Known codes map to specific messages and any other code to the generic join failure;
        // onMeetEnded reuses this method with 60020.
        if (errorCode == 4) {
            msg = AppResources.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo);
        } else if (errorCode == 60020) {
            msg = AppResources.getString(R.string.Meet_ended);
        } else if (errorCode == 60030) {
            msg = AppResources.getString(R.string.Incorrect_meeting_password);
        } else {
            msg = AppResources.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        }

        final AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        // Not cancelable, so OK is the only way out, and OK closes the activity.
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void showAlert(String alert) {
        MXAlertDialog.showAlert(AppResources.getAppContext(), alert, null);
    }

    @Override
    public void onJoinSucceeded(String id) {
        // The meet is opened with an empty Bundle, so the id is not passed on; the anonymous-join
        // close broadcast is then sent and this activity finishes.
        Bundle bundle = new Bundle();
        ActivityRegistry.openMeet(getContext(), bundle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("action_anonymous_join_close"));
        getActivity().finish();
    }

    @Override
    public void onClick(View view) {
        // Both buttons follow one path that differs only in the video flag: anonymous arguments
        // take priority over a binder, and with a binder isUCMeet() chooses the audio-call join,
        // otherwise the scheduled join.
        if (view.getId() == R.id.join_with_video) {
            if (isAnonymous && getArguments() != null) {
                Bundle bundle = getArguments();
                presenter.joinAnonymousMeet(bundle.getString("email"),
                        bundle.getString("userName"),
                        bundle.getString("password"),
                        bundle.getString("sessioncode"),
                        true);
            } else if (presenter != null && userBinder != null) {
                if (userBinder.isUCMeet()) {
                    presenter.joinAudioCall(true);
                } else {
                    presenter.joinScheduledMeet(true);
                }
            }
        } else if (view.getId() == R.id.join_without_video) {
            if (isAnonymous && getArguments() != null) {
                Bundle bundle = getArguments();
                presenter.joinAnonymousMeet(bundle.getString("email"),
                        bundle.getString("userName"),
                        bundle.getString("password"),
                        bundle.getString("sessioncode"),
                        false);
            } else if (presenter != null && userBinder != null) {
                if (userBinder.isUCMeet()) {
                    presenter.joinAudioCall(false);
                } else {
                    presenter.joinScheduledMeet(false);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables the options menu so the toolbar's home button reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            // The binder arrives as a Parcels-wrapped UserBinderVO and is converted back to a
            // UserBinder here.
            userBinder = ((UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"))).toUserBinder();
        }
        if(getArguments() != null && getArguments().containsKey("is_anonymous")) {
            isAnonymous = getArguments().getBoolean("is_anonymous", false);
        }
        // The presenter is initialised even when no binder was passed, in which case it holds
        // null.
        presenter = new MeetPresenterImpl();
        presenter.initialize(userBinder);

        if (isAnonymous && getArguments() != null) {
            // Gives the presenter the session code, which its polling uses when no binder was set.
            presenter.setSessionCode(getArguments().getString("sessioncode"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_preview, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity, and the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the camera on every pause; onResume reopens it.
        cameraView.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts only if the camera is closed, permission was granted earlier and the front
        // camera id is 1; otherwise the error icon stays as onStart left it.
        if (!cameraView.isCameraOpened() && cameraPermissionGranted && MXCamerasUtil.getFrontCameraId() == 1) {
            cameraView.setFacing(1);
            cameraView.start();
            setErrorIconVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The error icon is shown on each start and hidden only once the preview actually starts.
        setErrorIconVisible(true);

        // Only the granted path is handled, so if permission is not granted the preview never
        // starts and the error icon stays visible.
        mPermissionHelper.requestPermission(getActivity(), 20210, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                cameraPermissionGranted = true;
                if (MXCamerasUtil.getFrontCameraId() == 1) {
                    cameraView.setFacing(1);
                    cameraView.start();
                    setErrorIconVisible(false);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.tool_bar);
        toolbar.setTitle(null);
        setupToolbar();

        cameraView = view.findViewById(R.id.video_preview);
        // Frames are delivered to an empty callback, so the preview is only displayed and its data
        // is not used.
        cameraView.setPreviewCallback(new CameraView.PreviewCallback() {
            @Override
            public void onDataAvailable(byte[] data, int width, int height, int vRotation, int hFlip) {

            }
        });

        errorIcon = view.findViewById(R.id.iv_error);
        joinWithVideoButton = view.findViewById(R.id.join_with_video);
        joinWithVideoButton.setOnClickListener(this);

        joinWithoutVideoButton = view.findViewById(R.id.join_without_video);
        joinWithoutVideoButton.setOnClickListener(this);

        // Attaching here starts the presenter's meet-ended polling once the views exist.
        presenter.attachView(this);
    }

    @Override
    public void onMeetEnded() {
        // Reuses the error dialog with the meet-ended code, so the user sees that message and OK
        // closes the screen.
        showJoinError(60020, "");
    }

    @Override
    public void onMeetJoined(Meet meet, Bundle args) {
        // Launches the meet with the arguments built by the presenter, then sends the same close
        // broadcast and finishes, as onJoinSucceeded does.
        ActivityRegistry.launch(getActivity(), meet, args);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("action_anonymous_join_close"));
        getActivity().finish();
    }
}
