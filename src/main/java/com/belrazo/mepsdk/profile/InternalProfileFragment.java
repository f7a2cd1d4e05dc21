/*
 * Shows the signed-in user's own profile: avatar, name, title and company, presence and
 * out-of-office status, contact rows, account rows and a default-notification radio group.
 * onCreate has the presenter register its settings listener, and onViewCreated binds the views and
 * handlers and then attaches this fragment. After that, the presenter pushes data in through
 * showUserInfo and onLoadResult. onDestroyView detaches the view and onDestroy removes the
 * presenter's listeners. Back and edit go to a listener that the host activity sets, the other
 * rows open further screens, and radio changes write through the shared profile interactor
 * singleton.
 */
package com.belrazo.mepsdk.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.NameFormatter;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.util.LastSeenUtils;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

public class InternalProfileFragment extends BaseFragment implements ProfileView2 {

    private MXCoverView avatarView;

    private TextView nameView;
    private TextView titleView;
    private TextView companyView;

    /**
     * onLoadResult is the only place in this class that changes this group, making it visible once
     * presence data arrives.
     */
    private View availabilityGroup;

    /**
     * Hidden by showUserInfo when the email, phone and user id rows are all empty.
     */
    private View contactGroup;
    /**
     * Shown when at least one of the change-password, welcome-message or email-updates rows is
     * visible.
     */
    private View otherGroup;

    /**
     * Tapping this row starts EditPresenceActivity with 0, and tapping presenceOooGroup starts it
     * with 1.
     */
    private View presenceStatusGroup;
    private View presenceOooGroup;
    private MXPresenceTextView presenceStatusView;
    private TextView presenceOooStatusView;

    private MXProfileItemView2 emailItem;
    private MXProfileItemView2 phoneItem;
    private MXProfileItemView2 userIdItem;

    private View changePasswordView;
    private View editWelcomeMsgView;
    private View sendEmailUpdatesView;
    private FloatingActionButton editButton;

    /**
     * Checked from the stored default notification setting: 0 checks all, 10 checks mentions and
     * 20 checks nothing, and the same values are written back on change.
     */
    private RadioButton allRadio;
    private RadioButton mentionsRadio;
    private RadioButton nothingRadio;
    private RadioGroup notificationRadios;

    /**
     * Set by the host activity, possibly again after recreation. Every use is null-checked, so
     * back and edit do nothing until it is set.
     */
    private InternalProfileFragment.InternalProfileListener listener;
    /**
     * Its lifetime spans onCreate (initialize) to onDestroy (cleanup), while attachView and
     * detachView follow the fragment's view.
     */
    private final ProfilePresenter2 presenter = new InternalProfilePresenter();


    /**
     * Navigation callbacks for the host: onBack serves the toolbar home button and onEdit serves
     * the floating edit button.
     */
    public interface InternalProfileListener {
        void onBack();

        void onEdit();
    }


    /**
     * Called by the presenter with fetched or changed presence. A custom message is used only when
     * hasCustomMessage is set, and status 300 without one falls back to the Presence_Invisible
     * string.
     */
    @Override
    public void onLoadResult(PresenceInteractor.PresenceInfo presence, OrgMember user) {
        String toDos = presence.hasCustomMessage ? presence.message : null;
        if (presence.status == 300 && TextUtils.isEmpty(toDos)) {
            toDos = AppResources.getString(R.string.Presence_Invisible);
        }
        presenceStatusView.setPresence(presence.status, toDos);

        // While out of office, a positive toTime shows "until" that formatted date; zero or a
        // negative value shows just On.
        if (presence.isOutOfOffice()) {
            long oooTime = presence.toTime;
            if (oooTime > 0) {
                presenceOooStatusView.setText(
                        getString(R.string.On_Until_Date, LastSeenUtils.formatTimestamp(oooTime)));
            } else {
                presenceOooStatusView.setText(R.string.mep_On);
            }
        } else {
            // When not out of office, a start time at or after now reads as upcoming; for example,
            // a start one hour ahead gives Starts_Date with that timestamp, while 0 or a past time
            // shows Off.
            long startDate = user.getOutOfOfficeStartTime();
            if (startDate >= System.currentTimeMillis()) {
                presenceOooStatusView.setText(getString(R.string.Starts_Date, LastSeenUtils.formatTimestamp(startDate)));
            } else {
                presenceOooStatusView.setText(R.string.mep_Off);
            }
        }

        availabilityGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the header, contact and account rows from the member. Each row hides when its text is
     * empty, and each group hides when none of its rows show. Runs on attach and again whenever
     * the presenter's settings listener fires.
     */
    @Override
    public void showUserInfo(OrgMember user) {
        AvatarHelper.showUserCover(avatarView, user, false);

        nameView.setText(ShareUtils.getDisplayName(user));

        String title = user.getTitle();
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        String company = user.getOrgDisplayName();
        companyView.setText(company);
        companyView.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);



        // The primary name fills the email row and also gates the email-updates row below.
        String emailStr = MepUiUtil.getPrimaryName(user);
        emailItem.setTitle(emailStr);
        emailItem.setVisibility(TextUtils.isEmpty(emailStr) ? View.GONE : View.VISIBLE);

        String phoneStr = MepUiUtil.getSecondaryName(user);
        // Formatting happens before the empty check, so the row's visibility depends on the
        // formatted string.
        phoneStr = NameFormatter.formatPhoneNumber(phoneStr);
        phoneItem.setTitle(phoneStr);
        phoneItem.setVisibility(TextUtils.isEmpty(phoneStr) ? View.GONE : View.VISIBLE);

        String userId = user.getUserId();
        userIdItem.setTitle(userId);
        userIdItem.setVisibility(TextUtils.isEmpty(userId) ? View.GONE : View.VISIBLE);

        boolean visible = !TextUtils.isEmpty(emailStr) ||
                !TextUtils.isEmpty(phoneStr) ||
                !TextUtils.isEmpty(userId);
        contactGroup.setVisibility(visible ? View.VISIBLE : View.GONE);



        boolean changePasswordVisible = !user.isEnterprise();
        changePasswordView.setVisibility(changePasswordVisible ? View.VISIBLE : View.GONE);
        // The welcome-message and digest-email flags come from the session's organization entity,
        // not from the member.
        GroupEntity orgEntity = SessionManager.getInstance().getGroupManager().getOrganization();
        boolean welcomeMsgVisible = orgEntity.isWelcomeMessageEnabled();
        editWelcomeMsgView.setVisibility(welcomeMsgVisible ? View.VISIBLE : View.GONE);

        // Email updates need both a non-empty primary name and the organization's digest flag.
        boolean emailUpdatesVisible = !TextUtils.isEmpty(emailStr) && orgEntity.isDigestEmailEnabled();
        sendEmailUpdatesView.setVisibility(emailUpdatesVisible ? View.VISIBLE : View.GONE);


        otherGroup.setVisibility(changePasswordVisible || welcomeMsgVisible || emailUpdatesVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The click handlers read this field at click time, so a call made after onViewCreated still
     * takes effect.
     */
    public void setListener(InternalProfileFragment.InternalProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the settings listener before any view exists. The presenter null-checks the
        // view, so changes that arrive before attachView are dropped.
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.mep_fragment_my_internal_profile_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both the settings and presence listeners, pairing with initialize and
        // attachView.
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the presenter's view reference so its callbacks stop touching the fields bound in
        // onViewCreated. The listeners stay registered until onDestroy.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow reaches this method only because onViewCreated calls
        // setHasOptionsMenu(true). The event is consumed even when no listener is set.
        if (id == android.R.id.home) {
            if (listener != null) {
                listener.onBack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds every field and handler first and calls attachView last, because attachView calls
     * showUserInfo right away and needs the fields assigned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes getActivity() yields an AppCompatActivity or null.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.int_profile_toolbar);
        // Without an activity or action bar, the options menu is never enabled, so the home arrow
        // has no effect.
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        avatarView = (MXCoverView) view.findViewById(R.id.int_profile_avatar);
        nameView = (TextView) view.findViewById(R.id.int_profile_name);
        titleView = (TextView) view.findViewById(R.id.int_profile_title);
        companyView = (TextView) view.findViewById(R.id.int_profile_company);

        availabilityGroup = view.findViewById(R.id.int_profile_availability_group);

        contactGroup = view.findViewById(R.id.int_profile_contact_group);
        otherGroup = view.findViewById(R.id.int_profile_other_group);

        presenceStatusGroup = view.findViewById(R.id.int_profile_presence_status_group);
        presenceOooGroup = view.findViewById(R.id.int_profile_presence_ooo_group);
        presenceStatusView = (MXPresenceTextView) view.findViewById(R.id.int_profile_presence_status);
        presenceOooStatusView = (TextView) view.findViewById(R.id.int_profile_presence_ooo_status);
        emailItem = (MXProfileItemView2) view.findViewById(R.id.int_profile_email_group);
        phoneItem = (MXProfileItemView2) view.findViewById(R.id.int_profile_phone_group);
        userIdItem = (MXProfileItemView2) view.findViewById(R.id.int_profile_user_id_group);
        changePasswordView = view.findViewById(R.id.int_profile_change_password);
        editWelcomeMsgView = view.findViewById(R.id.int_profile_edit_welcome_msg);
        sendEmailUpdatesView = view.findViewById(R.id.int_profile_send_email_updates);

        editButton= (FloatingActionButton) view.findViewById(R.id.int_profile_edit);

        presenceStatusGroup.setOnClickListener(v -> {
            EditPresenceActivity.start(getActivity(), 0);
        });
        presenceOooGroup.setOnClickListener(v -> {
            EditPresenceActivity.start(getActivity(), 1);
        });

        changePasswordView.setOnClickListener(v -> {
            startActivity(new Intent(getContext(), ChangePasswordActivity.class));
        });

        editWelcomeMsgView.setOnClickListener(v ->{
            ActivityRegistry.showFragment(getActivity(), InvitationMessageFragment.class, null);
        });

        sendEmailUpdatesView.setOnClickListener(v ->{
            ActivityRegistry.showFragment(getActivity(), EmailUpdatesFragment.class, null);
        });

        // 20 dp converted to pixels for the device density, applied to all four sides of the
        // button.
        int padding = UiUtils.dpToPx(getContext(), 20);
        editButton.setPadding(padding, padding, padding, padding);
        editButton.setOnClickListener(v ->{
            if (listener != null) {
                listener.onEdit();
            }
        });

        // Shared by all three radio updates. It only logs the outcome, and nothing here reverts
        // the radio after an error.
        final Callback< Void > callback = new Callback< Void >() {
            @Override
            public void onCompleted(Void result) {
                Log.d("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: errorCode={}, message={}", errorCode, message);
            }
        };

        allRadio = (RadioButton) view.findViewById(R.id.radio_all);
        mentionsRadio = (RadioButton) view.findViewById(R.id.radio_mentions);
        nothingRadio = (RadioButton) view.findViewById(R.id.radio_nothing);
        notificationRadios = (RadioGroup) view.findViewById(R.id.int_profile_notification_radios);

        // Read synchronously from the interactor singleton. A value other than 0, 10 or 20 leaves
        // the group as the layout set it.
        int setting = MyProfileInteractorImpl.getInstance().getDefaultNotificationSetting();
        // The mentions label is set at view creation, whatever the stored setting.
        if (presenter.isEnabled()) {
            mentionsRadio.setText(R.string.Mentions_Assigned_ToDos);
        } else {
            mentionsRadio.setText(R.string.Mentions);
        }
        // This switch runs before the change listener is attached below, so these check() calls do
        // not send an update back.
        switch (setting) {
            case 0: {
                notificationRadios.check(R.id.radio_all);
                break;
            }

            case 10: {
                notificationRadios.check(R.id.radio_mentions);
                break;
            }

            case 20: {
                notificationRadios.check(R.id.radio_nothing);
                break;
            }
        }

        notificationRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When checkConnection returns false, the handler stops and passes a lambda that
                // re-runs it with the same group and id. Otherwise the choice is sent right away.
                if (!CommonHelper.checkConnection(InternalProfileFragment.this.getContext(), () -> onCheckedChanged(group, checkedId))) {
                    return;
                }

                // The ids map to the same 0, 10 and 20 values that the switch above reads.
                if (checkedId == R.id.radio_all) {
                    MyProfileInteractorImpl.getInstance().updateDefaultNotificationSettings(0, callback);
                } else if (checkedId == R.id.radio_mentions) {
                    MyProfileInteractorImpl.getInstance().updateDefaultNotificationSettings(10, callback);
                } else if (checkedId == R.id.radio_nothing) {
                    MyProfileInteractorImpl.getInstance().updateDefaultNotificationSettings(20, callback);
                }
            }
        });

        // Attached last, so showUserInfo and any presence result find every field bound.
        presenter.attachView(InternalProfileFragment.this);
    }
}
