/*
 * Screen for starting a meet or call right away: it reads an optional binder, invitees and a flag
 * from its arguments, then shows a title field prefilled with a default name, a participant list
 * and an all-video switch. The presenter is built and initialized in onCreate and attached in
 * onViewCreated, and attaching at once pushes the initial contacts back through addContacts.
 * Start, from the menu item or the right text button, checks the member limit, then whether a meet
 * is already running, then calls the presenter. The presenter answers through the CallNowView
 * methods, which show progress, open the meet or call screen and finish the activity, while
 * contacts picked on the invite screen come back through onActivityResult.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.call.AudioCall.CallOptions;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PrefUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.sdk.common.impl.UserImpl;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class CallNowFragment extends BaseFragment implements CallNowView, ParticipantsAdapter.ParticipantsListener, View.OnClickListener {
    /**
     * Created in onCreate, attached in onViewCreated and detached in onDestroyView, so presenter
     * callbacks reach the views only between those points.
     */
    private CallNowPresenter presenter;

    private Toolbar toolbar;
    private TextView alertView;
    /**
     * Read from is_show_call_topic. When true, the title field, topic label and member list are
     * hidden and the adapter gets no container view.
     */
    private boolean showCallTopic;
    private TextView callTopicView;
    private EditText meetNumberEdit;
    protected LinearLayout membersLayout;

    /**
     * Built non-editable in onCreate, before any view exists, so it is ready when attaching the
     * presenter pushes contacts into it.
     */
    private ParticipantsAdapter participantsAdapter;
    private BrandingSwitch allVideoSwitch;
    private MenuItem startMenuItem;

    /**
     * Default meet title, formatted from the current user's first name, or from the full name when
     * the first name is empty. It is used whenever the title field is left empty.
     */
    private String meetTitle;
    /**
     * Stays null when the invitees argument is absent, and initialize then adds no initial
     * contacts.
     */
    List<EntityVO> invitees = null;

    /**
     * Unwraps the UserBinderVO argument on every call instead of caching it. It returns null when
     * there are no arguments or the key is missing, and the presenter then has no binder to reuse.
     */
    private UserBinder getUserBinder() {
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            Parcelable data = getArguments().getParcelable("UserBinderVO");
            UserBinderVO userBinderVO = Parcels.unwrap(data);
            return userBinderVO.toUserBinder();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            showCallTopic = getArguments().getBoolean("is_show_call_topic", false);
            if (getArguments().containsKey("invitees")) {
                Parcelable data = getArguments().getParcelable("invitees");
                invitees = Parcels.unwrap(data);
            }
        }
        participantsAdapter = new ParticipantsAdapter(getActivity(), getUserBinder(), 0, this);
        participantsAdapter.setEditable(false);

        UserEntity2 userEntity = MyProfileInteractorImpl.getInstance().getCurrentUser();
        String name = userEntity.getFirstName();
        if (TextUtils.isEmpty(name)) {
            name = MyProfileInteractorImpl.getInstance().getCurrentUser().getName();
        }
        meetTitle = AppResources.getFormattedString(R.string._Meet, name);
        // initialize must run before attachView, because attachView hands the contacts built from
        // the invitees straight to addContacts.
        presenter = new CallNowPresenterImpl();
        presenter.initialize(invitees);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mRootView = inflater.inflate(R.layout.mep_fragment_call_now, container, false);
    }

    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.chat_action_close);
            // With a multiply colour whose RGB is zero, the filter drops the icon's own colour and
            // adds the toolbar icon colour, so the close icon is drawn in that single colour.
            toolbar.getNavigationIcon().setColorFilter(new LightingColorFilter(0xFF000000,
                    AppResources.getColor(R.color.mx_toolbar_icon_color)));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        setupToolbar();
        alertView = (TextView) view.findViewById(R.id.tv_meet_alert);

        callTopicView = (TextView) view.findViewById(R.id.tv_call_topic);
        callTopicView.setVisibility(showCallTopic ? View.GONE : View.VISIBLE);
        meetNumberEdit = (EditText) view.findViewById(R.id.et_meet_number);
        meetNumberEdit.setVisibility(showCallTopic ? View.GONE : View.VISIBLE);
        meetNumberEdit.setText(meetTitle);

        membersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        membersLayout.setVisibility(showCallTopic ? View.GONE : View.VISIBLE);

        if (!showCallTopic) {
            participantsAdapter.setContainerView(membersLayout);
        }

        allVideoSwitch = (BrandingSwitch) view.findViewById(R.id.all_video_switch);
        allVideoSwitch.setVisibility(isAllVideoEnabled() ? View.VISIBLE : View.GONE);
        allVideoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The listener is set before setChecked below, so restoring a saved true value
                // also writes it back. The value is stored under the app's user key.
                PrefUtils.setPref(getContext(), AppResources.getAppPreferences().getUserKey(), isChecked);
            }
        });
        // Defaults to unchecked when nothing is saved.
        allVideoSwitch.setChecked((Boolean) PrefUtils.getPref(getContext(), AppResources.getAppPreferences().getUserKey(), Boolean.FALSE));
        View videoOnLayout = view.findViewById(R.id.video_on_layout);
        videoOnLayout.setVisibility(isAllVideoEnabled() ? View.VISIBLE : View.GONE);

        // Must come after alertView is found, because attachView calls addContacts, which writes
        // to alertView through updateParticipantLimitAlert.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Contacts picked on the invite screen
            case 100:
                // Request code 100 matches onInviteClicked. New contacts are added, presence is
                // queried for the whole list, and the limit alert is recomputed even when no
                // contacts came back.
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<ContactInfo> contacts = data.getParcelableArrayListExtra("contacts");
                    if (contacts != null) {
                        participantsAdapter.addParticipants(contacts, false);
                        presenter.queryPresence(participantsAdapter.getParticipants(false));
                    }
                    updateParticipantLimitAlert();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_call_now, menu);
        startMenuItem = menu.findItem(R.id.menu_start);
        if (startMenuItem != null) {
            SpannableString s = new SpannableString(AppResources.getString(R.string.Start));
            // The span covers the whole title, so Start is drawn in the branding colour.
            s.setSpan(new ForegroundColorSpan(BrandingManager.getInstance().getBrandingColor()), 0, s.length(), 0);
            startMenuItem.setTitle(s);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_start) {
            // When checkMemberLimit returns true, a dialog refuses the start and shows the count
            // plus one against the maximum. For example, 12 participants and a maximum of 10 end
            // the message with (13/10).
            if (CurrentSession.checkMemberLimit(false, participantsAdapter.getParticipants(false).size())) {
                long maxParticipants = CurrentSession.getMaxInvitees();
                long meetAttendeesNumber = participantsAdapter.getParticipants(false).size() + 1;
                MXAlertDialog.showAlert(AppResources.getCurrentActivity(),
                        AppResources.getString(R.string.Unable_to_start),
                        String.format("%s (%d/%d)",
                                AppResources.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting),
                                meetAttendeesNumber, maxParticipants), R.string.Dismiss, null);
            } else {
                startMeetIfAvailable();
            }
        } else if (id == android.R.id.home) {
            // Home finishes the activity, and the event is still passed to the superclass below.
            getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.showKeyboardDelayed(meetNumberEdit, getActivity(), 300L);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Sets the presenter's view to null, so late presence, call or meet results skip this
            // fragment's widgets.
            presenter.detachView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Cleanup nulls the meet interactor, which also stops a pending topic update in
            // UpdateMeetCallback.
            presenter.cleanup();
        }
        ProgressHelper.release(getActivity());
    }

    private void startCall() {
        // This local shadows the field, and an empty entry falls back to the field's default
        // title.
        String meetTitle = meetNumberEdit.getText().toString();
        if (StringUtils.isEmpty(meetTitle)) {
            meetTitle = this.meetTitle;
        }
        UiUtils.hideKeyboard(getActivity(), meetNumberEdit);
        if (presenter != null && participantsAdapter != null) {
            boolean allVideoOn = false;
            // The switch counts only when the video flag is on. Otherwise all-video stays off even
            // if the switch is checked.
            if (SessionManager.getInstance().getFeatureFlags().isVideoEnabled()) {
                allVideoOn = allVideoSwitch.isChecked();
            }
            CallOptions callOption = new CallOptions();
            callOption.startNow = true;
            callOption.allVideoOn = allVideoOn;
            callOption.isPersonal = SessionManager.getInstance().getGroupManager().getOrganization().isPrivateMeetEnabled();

            // When this is null and there is exactly one user contact, the presenter fills it with
            // the peer's conversation. It clears it when the invitees differ from the binder's
            // members.
            callOption.userBinder = getUserBinder();
            presenter.startCall(meetTitle, getUserBinder(), callOption, participantsAdapter.getParticipants(false));
        }
    }

    private void showUnableMeetDialog(boolean isJoin) {
        MXAlertDialog.showAlert(AppResources.getCurrentActivity(),
                AppResources.getString(isJoin ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet),
                null);
    }

    private boolean isAllVideoEnabled() {
        // True only when the video flag is on and the current user is not a bot. It controls the
        // switch's visibility and whether onMeetJoined uses the switch.
        return SessionManager.getInstance().getFeatureFlags().isVideoEnabled() && !MyProfileInteractorImpl.getInstance().getCurrentUser().isBotUser();
    }

    private void startMeetIfAvailable() {
        // A meet already in progress blocks this one, and the dialog uses the start wording.
        if (!LiveMeetManager.isMeetInProgress()) {
            startCall();
        } else {
            showUnableMeetDialog(false);
        }
    }

    private void updateParticipantLimitAlert() {
        long maxParticipants = CurrentSession.getMaxInvitees();
        // A maximum of zero or less never shows the alert. With a maximum of 10, nine participants
        // keep it hidden and ten show (11/10).
        if (maxParticipants > 0 && participantsAdapter.getParticipants(false).size() > maxParticipants - 1) {
            long meetAttendeesNumber = participantsAdapter.getParticipants(false).size() + 1;
            alertView.setText(String.format("%s (%d/%d)", getString(R.string.This_meeting_exceeds_maximum_number_of_participants), meetAttendeesNumber, maxParticipants));
            alertView.setVisibility(View.VISIBLE);
        } else {
            alertView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMeetJoined() {
        // All-video is forced off when the switch is hidden, whatever its checked state.
        LiveMeetManager.getInstance().updateMeetOptions(true, isAllVideoEnabled() ? allVideoSwitch.isChecked() : false);
        ActivityRegistry.openMeet(AppResources.getCurrentActivity(), null);
    }

    @Override
    public void addContacts(List<ContactInfo> contacts) {
        participantsAdapter.setParticipants(contacts, true);
        presenter.queryPresence(participantsAdapter.getParticipants(false));
        updateParticipantLimitAlert();
    }

    @Override
    public void onCallStarted(UserEntity2 user) {
        Bundle data = new Bundle();
        data.putParcelable("call_peer_user", new UserImpl(user));
        ActivityRegistry.launch(getContext(), null, data);
    }

    @Override
    public void showConnecting() {
        // Used for a direct call. showStarting is used for a meet, and both stay up until the
        // presenter calls hideProgress.
        ProgressHelper.show(getActivity(), AppResources.getString(R.string.Connecting), false);
    }

    @Override
    public void showStarting() {
        ProgressHelper.show(getActivity(), AppResources.getString(R.string.Starting), false);
    }

    @Override
    public void onClose() {
        UiUtils.hideKeyboard(getActivity(), meetNumberEdit);
        getActivity().finish();
    }

    @Override
    public void onContactRemoved(ContactInfo contact) {
        // Removal only recomputes the limit alert and does not query presence again.
        updateParticipantLimitAlert();
    }

    @Override
    public void onPresenceUpdated(List<ContactInfo> contacts) {
        // A null or empty list, or a missing adapter, leaves the list unrefreshed.
        if (contacts != null && contacts.size() > 0 && participantsAdapter != null) {
            participantsAdapter.refresh();
        }
    }

    @Override
    public void onInviteClicked(View anchor) {
        // The invite screen gets the current participants and their count, and its result returns
        // through onActivityResult under code 100.
        Intent intent = InviteActivity.createIntentWithCounts(getActivity(), participantsAdapter.getParticipants(false), true, presenter.isVideoEnabled(), 23, participantsAdapter.getParticipants(false).size());
        startActivityForResult(intent, 100);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Same limit check and start path as the Start menu item. The left button closes the
        // screen.
        if (viewId == R.id.btn_right_text) {
            if (CurrentSession.checkMemberLimit(false, participantsAdapter.getParticipants(false).size())) {
                long maxParticipants = CurrentSession.getMaxInvitees();
                long meetAttendeesNumber = participantsAdapter.getParticipants(false).size() + 1;
                MXAlertDialog.showAlert(AppResources.getCurrentActivity(),
                        AppResources.getString(R.string.Unable_to_start),
                        String.format("%s (%d/%d)",
                                AppResources.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting),
                                meetAttendeesNumber, maxParticipants), R.string.Dismiss, null);
            } else {
                startMeetIfAvailable();
            }
        } else if (viewId == R.id.btn_left_text) {
            onClose();
        }
    }
}
