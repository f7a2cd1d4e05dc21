/*
 * Shows the dial-in details of the current meeting (location and phone number, meet ID,
 * participant number and an optional password) and places the call when the number is tapped.
 * DialInPresenterImpl supplies the values. onCreate builds it and seeds it with the last saved
 * region, and onViewCreated binds the views and then attaches it, which makes it push values
 * through the show methods. Tapping the location opens RegionSelectFragment for a result, and
 * onActivityResult saves and shows the choice. Tapping the number asks for confirmation, the
 * presenter builds the full dial string, and dialNumber places the call once the call permission
 * check succeeds.
 */
package com.belrazo.binder.ui.meet.dialin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.R;

import org.apache.commons.lang3.StringUtils;

public class DialInFragment extends BaseFragment implements DialInView, ActionBarHost, View.OnClickListener {
    private TextView locationText;
    private TextView numberText;
    private TextView meetIdText;
    private TextView participantNumberText;
    private TextView meetInfoText;
    private LinearLayout passwordLayout;
    private TextView passwordText;
    private DialInPresenter presenter;


    private void onClose() {
        UiUtils.finishActivity(getHostActivity());
    }

    @Override
    public void dialNumber(String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return;
        }
        // ACTION_CALL places the call directly instead of opening a dialer, which is why it is
        // started only from the permission callback below.
        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // onResult calls onCompleted only when grantResults reports the permission granted, so the
        // call starts only then. onFailed does nothing.
        checkCallPermission(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                startActivity(intent);
            }

            @Override
            public void onFailed(MeetError error) {
            }
        });
    }

    @Override
    public void showMeetId(String meetId) {
        // Returns without change when the views are not bound yet or the ID is empty, so the
        // previous text stays.
        if (meetIdText == null || StringUtils.isEmpty(meetId)) {
            return;
        }

        // Puts a space after every full group of three characters. 123456789 becomes "123 456 789
        // ", with a trailing space, and 12345678 becomes "123 456 78".
        String student_id_with_spaces = meetId.replaceAll("(.{3})", "$1 ");
        meetIdText.setText(student_id_with_spaces);
    }

    @Override
    public void showPassword(String password) {
        // Unlike the other show methods this has no null guard, so it may only be called after
        // onViewCreated has bound the password views. An empty password hides the whole row and
        // also clears the text, so an earlier value does not linger.
        boolean empty = StringUtils.isEmpty(password);
        passwordLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        passwordText.setText(empty ? "" : password);
    }

    @Override
    public ActionBarCallback getActionBarCallback(boolean showClose) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Dial_in);
                actionBar.reset();
                actionBar.setRightText(R.string.Close);
            }
        };
    }

    @Override
    public void showLocation(String location, String number) {
        // Each field updates on its own, and an empty value keeps what the field showed before
        // instead of blanking it.
        if (locationText != null && !StringUtils.isEmpty(location)) {
            locationText.setText(location);
        }

        if (numberText != null && !StringUtils.isEmpty(number)) {
            numberText.setText(number);
        }
    }

    /**
     * Reads the number back from the tapped TextView, so it dials whatever showLocation last
     * displayed. The message is Dial_confirm, a line break, then Dial_return formatted with the
     * app's label from the package manager. Only the positive button reaches the presenter.
     */
    public void onNumberClick(View view) {
        if (view == null) {
            return;
        }

        TextView tv = (TextView) view;
        final String number = tv.getText().toString();
        if (StringUtils.isEmpty(number)) {
            return;
        }
        PackageManager packageManager = AppResources.getInstance().getApplication().getPackageManager();
        String appName = packageManager.getApplicationLabel(AppResources.getInstance().getApplication().getApplicationInfo()).toString();
        String message = getString(R.string.Dial_confirm) + "\n";
        message += String.format(getString(R.string.Dial_return), appName);
        MXAlertDialog.showConfirmDialog(getHostActivity(), null, message, R.string.Dial, R.string.Cancel, new MXAlertDialog.DialogActionCallback() {
            @Override
            public void onPositiveClick() {
                // presenter is set to null in onDestroy, so a confirmation answered after that
                // point is dropped.
                if (presenter != null) {
                    presenter.onDialConfirmed(number);
                }
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }

    /**
     * check permission for call
     *
     * @param callback callback call back listener
     */
    public void checkCallPermission(final MeetCallback<Void> callback) {
        // Without a host activity no request is made, and the callback is never invoked.
        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        // With a null callback the request is still sent, only without a result handler.
        PermissionHelper.PermissionCallback permissionCallback = null;
        if (callback != null) {
            permissionCallback = new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(int grantResults) {
                    if (grantResults == PackageManager.PERMISSION_GRANTED) {
                        callback.onCompleted(null);
                    }
                }
            };
        }
        mPermissionHelper.requestPermission(activity, 20230, permissionCallback);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 11 is the one onClick uses to open RegionSelectFragment. Cancelled results
        // and other codes are ignored. The extra keys are the ones
        // RegionSelectFragment.onItemClick puts into the result.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            String location = (String) data.getExtras().get("extra_key_location");
            String number = (String) data.getExtras().get("extra_key_number");
            LiveMeetManager.saveLastCallIn(getContext(), location, number);
            showLocation(location, number);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            onClose();
        } else if (id == R.id.layout_location) {
            // The currently shown pair is passed so RegionSelectFragment can mark the matching
            // row. numberText is guarded only through locationText because onViewCreated binds
            // both together.
            Bundle args = new Bundle();
            if (locationText != null) {
                args.putString("extra_key_location", locationText.getText().toString());
                args.putString("extra_key_number", numberText.getText().toString());
            }
            UiUtils.startFragmentActivityForResult(getHostActivity(),this,11,ActivityRegistry.getActivityClass(8),RegionSelectFragment.class.getName(),args,null);
        } else if (id == R.id.tv_number) {
            onNumberClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and seeded here, before any view exists. It gets the view only
        // in onViewCreated, so a recreated view attaches to the same presenter and region.
        presenter = new DialInPresenterImpl();
        String[] region = LiveMeetManager.getLastCallInInfo(getContext());
        presenter.initialize(region);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_dial_in, container, false);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        // Cleanup and release happen once per fragment lifetime. onDestroyView only detaches and
        // may run several times.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRootView.findViewById(R.id.layout_location).setOnClickListener(this);
        locationText = (TextView) mRootView.findViewById(R.id.tv_location);
        numberText = (TextView) mRootView.findViewById(R.id.tv_number);
        // Only the number field itself is clickable. The location is clicked through its
        // container, layout_location.
        numberText.setOnClickListener(this);
        meetIdText = (TextView) mRootView.findViewById(R.id.tv_meet_id);
        participantNumberText = (TextView) mRootView.findViewById(R.id.tv_participant_number);
        meetInfoText = (TextView) mRootView.findViewById(R.id.tv_meet_info);
        meetInfoText.setText(AppResources.getString(R.string.information));
        passwordLayout = (LinearLayout) mRootView.findViewById(R.id.dial_in_password_layout);
        passwordText = (TextView) mRootView.findViewById(R.id.tv_meeting_password);

        // Attaching must come last, because attachView immediately calls the show methods, which
        // write into the fields bound above.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void showParticipantNumber(String participantNumber) {
        if (participantNumberText != null && !StringUtils.isEmpty(participantNumber)) {
            participantNumberText.setText(participantNumber);
        }
    }
}
