/*
 * Shows the profile of an OrgMember delivered by a ProfilePresenterImpl. The presenter is created
 * with the fragment, attached once the views are bound, detached in onDestroyView and cleaned up
 * in onDestroy. showUser fills the header and contact rows. Most other ProfileView callbacks are
 * empty, while showError and hideLoading have side effects instead of UI feedback. Edit and Up go
 * to a host-supplied ProfileActions listener. The remaining rows open change-password,
 * email-verification and email-updates screens. onActivityResult turns one request's result into
 * an invite link.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.NameFormatter;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.util.InviteLinkHandler;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.verified.EmailVerifiedActivity;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

public class ProfileDetailFragment2 extends BaseFragment implements com.belrazo.mepsdk.profile.ProfileView {
    private static final String TAG = ProfileDetailFragment2.class.getSimpleName();
    private MXCoverView avatarView;
    private TextView nameView;
    private TextView titleView;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView userIdItem;

    private TextView emailVerifyView;
    private FloatingActionButton editButton;
    /**
     * Set by the host through setListener; while it is null, the edit button and Up do nothing.
     */
    private ProfileActions listener;
    /**
     * The member last shown, used by the email-verify click; null until showUser runs, so that
     * click is ignored before then.
     */
    private UserEntity2 user = null;
    private View sendEmailUpdatesItem;
    private View changePasswordItem;
    /**
     * Built with the fragment rather than the view, so it outlives view recreation until onDestroy
     * cleans it up.
     */
    private ProfilePresenter presenter = new ProfilePresenterImpl();

    /**
     * Also stores the member for the verify link. The email row shows the primary name and the
     * phone row the formatted secondary name.
     */
    @Override
    public void showUser(OrgMember user) {
        this.user = user;
        AvatarHelper.showUserCover(avatarView, user, false);
        String position = user.getTitle();
        String phone = NameFormatter.formatPhoneNumber(MepUiUtil.getSecondaryName(user));
        String email = MepUiUtil.getPrimaryName(user);
        String userIdentify = user.getUniqueId();
        // hideTitle and position both come from getTitle, so the title row is shown only when the
        // title is non-empty.
        boolean hideTitle = TextUtils.isEmpty(user.getTitle());

        // The verify label on the email row is always hidden when a user is shown.
        if (emailVerifyView != null) {
            emailVerifyView.setVisibility(View.GONE);
        }
        String display = ShareUtils.getDisplayName(user);
        nameView.setText(display);
        if (hideTitle || TextUtils.isEmpty(position)) {
            titleView.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(position)) {
                titleView.setText(position);
                titleView.setVisibility(View.VISIBLE);
            }
        }

        // Rows with an empty value are hidden rather than shown blank; the same rule applies to
        // the phone row below.
        if (TextUtils.isEmpty(email)) {
            emailItem.setVisibility(View.GONE);
        } else {
            emailItem.setVisibility(View.VISIBLE);
            emailItem.setSubtitle(email);
        }
        if (TextUtils.isEmpty(phone)) {
            phoneItem.setVisibility(View.GONE);
        } else {
            phoneItem.setSubtitle(phone);
            phoneItem.setVisibility(View.VISIBLE);
        }

        // The user-id row appears only when isTimeoutEnabled is true and the unique id is
        // non-empty; otherwise it is hidden.
        if (MepUiUtil.isTimeoutEnabled()) {
            if (!TextUtils.isEmpty(userIdentify)) {
                userIdItem.setSubtitle(userIdentify);
                userIdItem.setVisibility(View.VISIBLE);
            } else {
                userIdItem.setVisibility(View.GONE);
            }
        } else {
            userIdItem.setVisibility(View.GONE);
        }

        // Runs after the visibility of all three rows has been set.
        MepCommonUtil.setRoundedCorners(emailItem, phoneItem, userIdItem);
    }

    @Override
    public void showAvatar(Bitmap bitmap, boolean expired) {
    }

    @Override
    public void showBadgeCount(int count) {
    }

    @Override
    public void showMembers(Collection<UserBinder> members) {
    }

    @Override
    public void showQuickLinks(List<QuickLinkData> linkDatas) {
    }

    @Override
    public void showLinks(List<QuickLinkData> items) {
    }

    @Override
    public void showShortcuts(List<QuickLinkData> linkDatas) {
    }

    public void setListener(ProfileActions actions) {
        listener = actions;
    }

    @Override
    public void showBinders(List<FeedItem> items) {

    }

    @Override
    public void showTotal(int total) {

    }

    /**
     * No message is shown; the only effect is resetting the "tag_sso_login" preference to false.
     */
    @Override
    public void showError() {
        PreferenceHelper.put(getContext(), "tag_sso_login", false);
    }

    /**
     * Rather than hiding an indicator, this opens the home screen on the host activity.
     */
    @Override
    public void hideLoading() {
        MepClientInternal.showHome(getHostActivity());
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceInfo info) {

    }

    /**
     * Results other than RESULT_OK are logged and dropped without reaching the superclass. A
     * missing host and any other request code go to the superclass. For request 1001, the "result"
     * extra, logged as a scan result, is parsed as a Uri and dispatched as an invite link.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }

        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == 1001) {
            String result = data.getStringExtra("result");
            Log.d(TAG, "scan result: {}", result);
            InviteLinkHandler.dispatchUri(activity, Uri.parse(result));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_my_client_profile_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        // Only the view link is dropped here, since the presenter survives view recreation.
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // Up is reported as handled even when no listener is set.
        if (id == android.R.id.home) {
            if (listener != null) {
                listener.onBackClicked();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity)this.getHostActivity();
        // The navigation click goes to the activity's back handling; it is wired only when a host
        // activity exists at view creation.
        if(activity != null){
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.ext_profile_toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getHostActivity() != null) {
                        getHostActivity().onBackPressed();
                    }
                }
            });
        }

        avatarView = (MXCoverView) view.findViewById(R.id.ext_profile_avatar);
        nameView = (TextView) view.findViewById(R.id.ext_profile_name);
        titleView = (TextView) view.findViewById(R.id.ext_profile_title);
        emailItem = (MXProfileDetailItemView) view.findViewById(R.id.ext_profile_email);
        phoneItem = (MXProfileDetailItemView) view.findViewById(R.id.ext_profile_phone);
        phoneItem.setIcon(R.drawable.ic_phone);
        userIdItem = (MXProfileDetailItemView) view.findViewById(R.id.ext_profile_user_id);
        View tvAccountSecurity = view.findViewById(R.id.tv_account_security);
        changePasswordItem = view.findViewById(R.id.item_change_password);
        // The account-security heading and the change-password row show only when the current user
        // has no contact field.
        boolean hasContactField = MepUiUtil.hasContactField(MyProfileInteractorImpl.getInstance().getCurrentUser());
        tvAccountSecurity.setVisibility(hasContactField ? View.GONE : View.VISIBLE);
        changePasswordItem.setVisibility(hasContactField ? View.GONE : View.VISIBLE);
        changePasswordItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
        // The email row's right-hand text acts as a verify link that opens EmailVerifiedActivity
        // for the last shown member.
        emailVerifyView = emailItem.getRightTextView();
        if (emailVerifyView != null) {
            emailVerifyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null) {
                        EmailVerifiedActivity.start(getHostActivity(), user);
                    }
                }
            });
        }
        SessionManager.getInstance().getSession();
        editButton = (FloatingActionButton) view.findViewById(R.id.ext_profile_edit);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditClicked();
                }
            }
        });

        sendEmailUpdatesItem = view.findViewById(R.id.send_email_updates);
        // The email-updates row shows only when the organization has digest email enabled and the
        // current user has a non-empty email. For example, an enabled organization with an empty
        // email hides the row.
        boolean hideSend = !(SessionManager.getInstance().getGroupManager().getOrganization().isDigestEmailEnabled()
                && !TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail()));
        sendEmailUpdatesItem.setVisibility(hideSend ? View.GONE : View.VISIBLE);
        sendEmailUpdatesItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens EmailUpdatesFragment, where the digest setting is toggled.
                ActivityRegistry.showFragment(getHostActivity(), EmailUpdatesFragment.class, null);
            }
        });

        // Attached after all views are bound, so a showUser call finds them ready.
        presenter.attachView(this);

    }

    /**
     * Implemented by the host to handle the edit button and the Up action.
     */
    public interface ProfileActions {
        void onEditClicked();

        void onBackClicked();
    }
}
