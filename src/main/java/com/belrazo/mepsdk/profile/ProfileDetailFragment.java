/*
 * Shows one user's profile: the cover, name, title and company, an external badge, chat and call
 * actions, contact rows and presence with any out-of-office range. For other users it also lists
 * shared conversations, and for the signed-in user it shows an edit button and account and general
 * settings. newInstance parcels the user into the arguments, and onCreate unwraps them and hands
 * the user to both presenters. onViewCreated binds every widget before attaching the fragment as
 * the presenters' view, and the presenters then call back into showUser, showPresence,
 * showRelations and the meet callbacks. Views are detached in onDestroyView, while the presenters
 * and any pending presence refresh are torn down in onDestroy.
 */
package com.belrazo.mepsdk.profile;

import android.content.Intent;
import com.belrazo.binder.ui.util.CommonHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.util.NameFormatter;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.PresenceFeatures;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.binderlist.ProfileActionPresenter;
import com.belrazo.mepsdk.calendar.CallNowFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.PresenceAdapter;
import com.belrazo.mepsdk.profile.presence.PresenceStatus;
import com.belrazo.mepsdk.util.LastSeenUtils;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.verified.EmailVerifiedActivity;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView2;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both presenter view contracts, so presence, profile and meet events all land on this
 * one fragment. It also acts as the click listener, but only for the view-all text.
 */
public class ProfileDetailFragment extends BaseFragment implements PresenceView, UserProfileContract.UserProfileView, View.OnClickListener {

    private static final String TAG = ProfileDetailFragment.class.getSimpleName();
    /**
     * Created in onCreate for the same user, and its fetchPresence is re-run by
     * hidePresenceRunnable.
     */
    private PresenceContract profilePresenter;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * delayed presence refreshes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * showPresence posts this when the last-seen text will next change, so presence is fetched
     * again and the wording stays current. onDestroy removes it before the presenter is cleaned
     * up.
     */
    private final Runnable hidePresenceRunnable = new Runnable() {
        @Override
        public void run() {
            profilePresenter.fetchPresence();
        }
    };
    /**
     * Decides whether chat and call are offered, starts chats and calls, and loads the shared
     * conversations for showRelations.
     */
    private ProfileActionPresenter detailPresenter;

    /**
     * Rebuilt in onCreate from the parcelled argument. All binding reads this field, not the
     * argument passed to showUser.
     */
    private UserEntity2 user;
    private boolean hideChatMeet;
    private boolean hideEditButton;
    /**
     * Defaults to true when the argument is missing, so the password and settings block appears
     * only when a caller explicitly passes false.
     */
    private boolean hideChangePassword;

    /**
     * May stay null; every call site checks it before forwarding edit, close or view-all.
     */
    private ProfileDetailListener listener;

    // widgets
    private MXCoverView coverView;
    private TextView nameText;
    private TextView titleText;
    private TextView companyText;
    private MXPresenceTextView presenceText;
    private View presenceGroup;
    private View presenceMsgGroup;
    private View callGroup;
    private View emailActionView;
    private TextView presenceOooTimeText;
    private TextView presenceMsgText;
    private BrandingTextView callButton;
    private BrandingTextView chatButton;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView phoneExtItem;
    private MXProfileDetailItemView userIdItem;
    private View externalBadge;
    private View externalText;

    private FloatingActionButton editButton;

    private TextView contactInfoTitle;

    private MXProfileDetailItemView2 editWelcomeItem;
    private MXProfileDetailItemView2 changePasswordItem;
    private View generalSettingsView;

    private RecyclerView sharedConversationList;
    private TextView viewAllText;
    private TextView shareConversationTitle;
    private TextView emptyText;
    private PresenceAdapter presenceAdapter;

    /**
     * A UserRelation is wrapped as a UserRelationVO and any other user as a UserObjectVO; onCreate
     * reverses this with an instanceof check. The bundle keys here must match the ones read in
     * onCreate.
     */
    static ProfileDetailFragment newInstance(UserEntity2 user, boolean hideChatMeet, boolean hideEditButton, boolean hideChangePassword) {
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        Bundle bundle = new Bundle();

        if (user instanceof UserRelation) {
            bundle.putParcelable("user", Parcels.wrap(UserRelationVO.from((UserRelation) user)));
        } else {
            bundle.putParcelable("user", Parcels.wrap(UserObjectVO.from(user)));
        }
        bundle.putBoolean("hide_chat_meet", hideChatMeet);
        bundle.putBoolean("hide_edit_button", hideEditButton);
        bundle.putBoolean("hide_change_password", hideChangePassword);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The external badge and its label always change visibility together.
     */
    private void setExternalVisibility(int visibility) {
        externalBadge.setVisibility(visibility);
        externalText.setVisibility(visibility);
    }

    private void setTitleVisibility(int visibility) {
        titleText.setVisibility(visibility);
        companyText.setVisibility(visibility);
    }

    /**
     * The parameter is not read; every value comes from this.user, so callers only trigger a
     * refresh of the bound widgets.
     */
    @Override
    public void showUser(UserEntity2 user) {
        AvatarHelper.showUserCover(coverView, this.user, false);
        nameText.setText(ShareUtils.getDisplayName(this.user));

        // A user for whom MepUiUtil.isTimeoutRequired is true is marked with the external badge.
        boolean isExternal = MepUiUtil.isTimeoutRequired(this.user);
        setExternalVisibility(isExternal ? View.VISIBLE : View.GONE);

        if (this.user.isBotUser()) {
            setTitleVisibility(View.GONE);
        } else {
            // Both lines are first made visible and then hidden one by one when empty, so for
            // example a user with a company but no title shows only the company line.
            setTitleVisibility(View.VISIBLE);
            // set title text
            String title = this.user.getTitle();
            titleText.setText(title);
            titleText.setVisibility(!TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
            // set company text
            String company = this.user.getOrgDisplayName();
            companyText.setText(company);
            companyText.setVisibility(!TextUtils.isEmpty(company) ? View.VISIBLE : View.GONE);
        }

        // call / chat part; check if chat / call is enabled
        if (!this.user.isMyself()
                && (!hideChatMeet || MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser())
                && !this.user.isDisabled()) {
            // Reached only for an enabled user who is not the current user, and only when chat and
            // meet are not hidden or the current user is a standard user. Chat depends on an
            // existing relation and call on meet availability.
            boolean chatEnabled = detailPresenter.isRelated();
            boolean callEnabled = detailPresenter.isMeetAvailable();

            // With neither action the whole group is hidden rather than shown empty; otherwise
            // each button follows its own flag and both are re-enabled.
            if (!chatEnabled && !callEnabled) {
                callGroup.setVisibility(View.GONE);
            } else {
                callGroup.setVisibility(View.VISIBLE);
                chatButton.setVisibility(chatEnabled ? View.VISIBLE : View.GONE);
                callButton.setVisibility(callEnabled ? View.VISIBLE : View.GONE);
                callButton.setEnabled(true);
                chatButton.setEnabled(true);
            }
        } else {
            callGroup.setVisibility(View.GONE);
        }

        // The email row shows the primary name and the phone row a formatted secondary name; the
        // click handlers in onViewCreated read the same sources.
        String email = MepUiUtil.getPrimaryName(this.user);
        emailItem.setSubtitle(email);
        emailItem.setVisibility(!TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE);
        // The verification action on the right of the email row is always hidden on this path.
        if (emailActionView != null)
            emailActionView.setVisibility(View.GONE);

        String phoneNumber = NameFormatter.formatPhoneNumber(MepUiUtil.getSecondaryName(this.user));
        phoneItem.setSubtitle(phoneNumber);
        phoneItem.setVisibility(!TextUtils.isEmpty(phoneNumber) ? View.VISIBLE : View.GONE);

        String extension = this.user.getExtensionPhoneNumber();
        phoneExtItem.setSubtitle(extension);
        phoneExtItem.setVisibility(!TextUtils.isEmpty(extension) ? View.VISIBLE : View.GONE);

        // The user ID row needs both the timeout setting and a non-empty display ID; its subtitle
        // is set even when the row is hidden.
        boolean userIdVisible = MepUiUtil.isTimeoutEnabled() && !TextUtils.isEmpty(this.user.getDisplayId());
        userIdItem.setVisibility(userIdVisible ? View.VISIBLE : View.GONE);
        userIdItem.setSubtitle(this.user.getDisplayId());

        //set email and phone number align.
        MepCommonUtil.setRoundedCorners(emailItem, phoneItem, phoneExtItem, userIdItem);

        // Set contact info title visibility
        boolean hasContactInfo = !TextUtils.isEmpty(email) || !TextUtils.isEmpty(phoneNumber) || !TextUtils.isEmpty(extension) || userIdVisible;
        // The heading shows if any of the four rows is visible; for example, a user with only an
        // extension shows the heading and that single row.
        contactInfoTitle.setVisibility(hasContactInfo ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes the screen only when a listener is set and chat and meet are not hidden.
     */
    @Override
    public void onRelationDeleted() {
        if (listener != null) {
            if (!hideChatMeet)
                listener.onClose();
        }
    }

    /**
     * The peer is wrapped in a UserImpl under "call_peer_user" so the meet screen can parcel it.
     */
    @Override
    public void onMeetStarted(UserEntity2 meetPeer) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserImpl(meetPeer));
        ActivityRegistry.openMeet(getContext(), bundle);
    }


    /**
     * Acts only on the signed-in user's own profile and only after both settings views are bound,
     * which happens only when change password is not hidden. The settings title and
     * welcome-message item both follow the organization's call setting: both visible when calls
     * are enabled, both gone otherwise.
     */
    @Override
    public void onCallEnded() {
        if (editWelcomeItem != null
                && generalSettingsView != null
                && user != null
                && user.isMyself()) {
            generalSettingsView.setVisibility(SessionManager.getInstance()
                    .getGroupManager().getOrganization().isCallEnabled() ? View.VISIBLE : View.GONE);
            editWelcomeItem.setVisibility(!SessionManager.getInstance()
                    .getGroupManager().getOrganization().isCallEnabled() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onMeetStarting() {
        ProgressHelper.show(getHostActivity(), getString(R.string.Connecting), false);
    }

    @Override
    public void showMeetError() {
        CommonHelper.showErrorDialog(getContext(), null);
    }


    public void setListener(ProfileDetailListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing on the user's own profile, because relations are loaded only for other users.
     * With no relations the title and empty text show and view-all hides. The adapter is refreshed
     * only when there are items.
     */
    @Override
    public void showRelations(List<UserBinder> relations) {
        if (user.isMyself()) {
            return;
        }
        if (relations == null || relations.isEmpty()) {
            if (shareConversationTitle != null)
                shareConversationTitle.setVisibility(View.VISIBLE);
            if (emptyText != null)
                emptyText.setVisibility(View.VISIBLE);
            if (viewAllText != null)
                viewAllText.setVisibility(View.GONE);
        } else {
            if (shareConversationTitle != null)
                shareConversationTitle.setVisibility(View.VISIBLE);
            if (emptyText != null)
                emptyText.setVisibility(View.GONE);
            // Shows at most five rows. For example, 8 relations give 5 rows and a view-all label
            // formatted with 8, while exactly 5 show all five with no view-all.
            if (relations.size() > 5) {
                presenceAdapter.setItems(relations.subList(0, 5));
                if (viewAllText != null) {
                    viewAllText.setText(AppResources.getFormattedString(
                            R.string.View_All_x, relations.size()));
                    viewAllText.setVisibility(View.VISIBLE);
                }
            } else {
                presenceAdapter.setItems(relations);
                if (viewAllText != null)
                    viewAllText.setVisibility(View.GONE);
            }
            presenceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the view-all text registers this fragment as its click listener.
        if (v.getId() == R.id.view_all) {
            if (listener != null)
                listener.onViewAll();
        }
    }

    /**
     * Rebuilds the user from whichever value-object type newInstance stored, then builds both
     * presenters before any view exists. They survive view recreation and are attached in
     * onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            Object userObject = Parcels.unwrap(bundle.getParcelable("user"));
            if (userObject != null) {
                if (userObject instanceof UserRelationVO) {
                    user = ((UserRelationVO) userObject).toUserRelation();
                } else {
                    user = ((UserObjectVO) userObject).toUserObject();
                }
            }
            hideChatMeet = bundle.getBoolean("hide_chat_meet", false);
            hideEditButton = bundle.getBoolean("hide_edit_button", false);
            hideChangePassword = bundle.getBoolean("hide_change_password", true);
        }
        profilePresenter = new PresencePresenter(this.user);
        detailPresenter = new ProfileActionPresenter();
        detailPresenter.initialize(this.user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_profile_detail, container, false);
    }

    /**
     * The pending presence refresh is removed before cleanup, so the runnable cannot call a
     * presenter that has been cleaned up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(hidePresenceRunnable);
        profilePresenter.cleanup();
        detailPresenter.cleanup();
    }

    /**
     * Detaching here stops presenter callbacks from reaching widgets of a destroyed view;
     * onViewCreated attaches again if the view is recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        profilePresenter.detachView();
        detailPresenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes through the listener and is reported as handled even when no
        // listener is set.
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onClose();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar becomes the action bar with an up arrow and no title. The options menu is
        // enabled only when an action bar exists, which is what routes the up arrow to
        // onOptionsItemSelected.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.profile_detail_toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        sharedConversationList = (RecyclerView) view.findViewById(R.id.share_conversation_list);
        sharedConversationList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // Tapping a shared conversation opens its chat from the host activity.
        presenceAdapter = new PresenceAdapter(new PresenceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, UserBinder binder) {
                new OpenChat(getHostActivity(), null).execute(binder);
            }
        });
        sharedConversationList.setAdapter(presenceAdapter);
        viewAllText = (TextView) view.findViewById(R.id.view_all);
        viewAllText.setOnClickListener(this);
        shareConversationTitle = (TextView) view.findViewById(R.id.share_conversation_title);
        emptyText = (TextView) view.findViewById(R.id.empty_layout);

        coverView = (MXCoverView) view.findViewById(R.id.profile_detail_avatar);
        nameText = (TextView) view.findViewById(R.id.profile_detail_name);
        userIdItem = (MXProfileDetailItemView) view.findViewById(R.id.profile_detail_misc_user_id);
        titleText = (TextView) view.findViewById(R.id.profile_detail_title);
        companyText = (TextView) view.findViewById(R.id.profile_detail_company);
        callGroup = view.findViewById(R.id.profile_detail_misc_call_group);
        callButton = (BrandingTextView) view.findViewById(R.id.profile_detail_misc_call);
        // Checks run in order: a meet already running brings its floating window forward, and a
        // call in progress ignores the tap. Otherwise, when the organization allows meets,
        // CallNowFragment opens with this user as the only invitee and the call topic shown; if
        // meets are not allowed, the presenter starts a call directly.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMeetManager.isMeetInProgress()) {
                    FloatingMeetManager.getInstance().show();
                    return;
                }

                if (detailPresenter != null && detailPresenter.isCallInProgress()) {
                    return;
                }
                if (SessionManager.getInstance().getGroupManager().getOrganization().isMeetEnabled()) {
                    Bundle params = new Bundle();
                    ArrayList<UserObjectVO> invitees = new ArrayList<>();
                    // The user is copied into a UserObjectVO so it can be parcelled inside the
                    // invitee list.
                    UserObjectVO object = new UserObjectVO();
                    object.copyFrom(user);
                    invitees.add(object);
                    params.putParcelable("invitees", Parcels.wrap(invitees));
                    params.putBoolean("is_show_call_topic", true);

                    UiUtils.showFragment(getContext(), MXStackActivity.class, CallNowFragment.class.getName(), params, null);
                } else {
                    detailPresenter.startCall();
                }
            }
        });
        externalBadge = view.findViewById(R.id.profile_detail_external_badge);
        externalText = view.findViewById(R.id.profile_detail_external_text);
        chatButton = (BrandingTextView) view.findViewById(R.id.profile_detail_misc_chat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailPresenter.createChat();
            }
        });

        presenceText = (MXPresenceTextView) view.findViewById(R.id.profile_detail_presence_status);
        presenceGroup = view.findViewById(R.id.profile_detail_presence_group);
        // This is the initial state from the feature flag; showPresence recomputes it once
        // presence data arrives.
        presenceGroup.setVisibility(PresenceFeatures.isPresenceEnabled() ? View.VISIBLE : View.GONE);

        presenceMsgGroup = view.findViewById(R.id.profile_detail_presence_msg_group);
        // Stays hidden until showPresence has an out-of-office status or a custom message to show.
        presenceMsgGroup.setVisibility(View.GONE);

        presenceOooTimeText = (TextView) view.findViewById(R.id.profile_detail_presence_ooo_time);
        presenceMsgText = (TextView) view.findViewById(R.id.profile_detail_presence_msg);

        contactInfoTitle = (TextView) view.findViewById(R.id.contact_info_title);

        emailItem = (MXProfileDetailItemView) view.findViewById(R.id.profile_detail_misc_email);
        emailItem.setSubtitleTextColor(BrandingManager.getInstance().getBrandingColor());
        emailItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI; the activity is started only if
                // canResolveIntent allows it, so the tap otherwise does nothing.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + MepUiUtil.getPrimaryName(user)));
                if (UiUtils.canResolveIntent(getHostActivity(), intent)) {
                    startActivity(intent);
                }
            }
        });
        // May be null. When present it opens email verification for this user, although showUser
        // hides it.
        emailActionView = emailItem.getRightTextView();
        if (emailActionView != null) {
            emailActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmailVerifiedActivity.start(getHostActivity(), user);
                }
            });
        }
        phoneItem = (MXProfileDetailItemView) view.findViewById(R.id.profile_detail_misc_phone);
        phoneItem.setIcon(R.drawable.ic_phone);
        phoneItem.setSubtitleTextColor(BrandingManager.getInstance().getBrandingColor());
        phoneItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the unformatted secondary name prefilled and
                // does not place a call itself.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + MepUiUtil.getSecondaryName(user)));
                if (UiUtils.canResolveIntent(getHostActivity(), intent)) {
                    startActivity(intent);
                }
            }
        });

        phoneExtItem = (MXProfileDetailItemView) view.findViewById(R.id.profile_detail_misc_phone_ext);
        phoneExtItem.setIcon(R.drawable.ic_phone_ext);

        editButton = (FloatingActionButton) view.findViewById(R.id.profile_detail_edit);
        // A 20 dp inset is converted to pixels for the current screen density.
        int padding = UiUtils.dpToPx(getContext(), 20.0F);
        editButton.setPadding(padding, padding, padding, padding);

        // The edit button appears only on the user's own profile and only when not hidden; its tap
        // forwards to the listener.
        if (user.isMyself() && !hideEditButton) {
            editButton.show();
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEdit();
                    }
                }
            });
        } else {
            editButton.hide();
        }

        if (user.isMyself() && !hideChangePassword) {
            View listTitle = view.findViewById(R.id.tv_account_security);
            changePasswordItem = (MXProfileDetailItemView2) view.findViewById(R.id.item_change_password);
            // The password item and its section title are hidden when MepUiUtil.hasContactField is
            // true for this user.
            boolean hidePasswordItem = MepUiUtil.hasContactField(user);
            listTitle.setVisibility(hidePasswordItem ? View.GONE : View.VISIBLE);
            changePasswordItem.setVisibility(hidePasswordItem ? View.GONE : View.VISIBLE);
            changePasswordItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
                    startActivity(intent);
                }
            });

            generalSettingsView = view.findViewById(R.id.tv_general_settings);
            editWelcomeItem = (MXProfileDetailItemView2) view.findViewById(R.id.item_edit_welcome_msg);

            // Called now, after both settings views are found, so their visibility reflects the
            // current call setting before any call events arrive.
            onCallEnded();
            editWelcomeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityRegistry.showFragment(getHostActivity(), InvitationMessageFragment.class, null);
                }
            });
        }
        // Attaching comes after every widget is bound, because presenter callbacks write straight
        // to these fields.
        profilePresenter.attachView(this);
        detailPresenter.attachView(this);

        // Shared conversations are loaded only for other users.
        if (!user.isMyself())
            detailPresenter.loadRelations();
    }

    /**
     * A null update is ignored. The group shows only when presence is enabled and either presence
     * is not marked visible or the status is out of office.
     */
    @Override
    public void showPresence(PresenceInteractor.PresenceInfo presenceInfo) {
        Log.d(TAG, "showPresenceInfo(), {}", presenceInfo == null ? "" : presenceInfo.toString());
        if (presenceInfo == null) return;
        boolean presenceEnabled = PresenceFeatures.isPresenceEnabled();
        boolean presenceVisible = PresenceFeatures.isPresenceVisible();
        presenceGroup.setVisibility((presenceEnabled && !presenceVisible)
                || (presenceEnabled && presenceVisible && presenceInfo.status == 400) ? View.VISIBLE : View.GONE);
        // Last-seen presence replaces any scheduled refresh with one timed for when the last-seen
        // text next changes; a negative delay schedules nothing.
        if (presenceInfo.lastSeenBased) {
            presenceText.setPresence(presenceInfo.status, LastSeenUtils.lastSeenText(presenceInfo.lastSeen));
            handler.removeCallbacks(hidePresenceRunnable);
            long visibleTime = LastSeenUtils.millisUntilNextUpdate(presenceInfo.lastSeen);
            if (visibleTime >= 0) {
                handler.postDelayed(hidePresenceRunnable, visibleTime);
            }
        } else {
            // Without last-seen data, the status shows the custom message only when one is
            // flagged.
            presenceText.setPresence(presenceInfo.status, presenceInfo.hasCustomMessage ? presenceInfo.message : null);
        }

        // 400: out of office
        if (presenceInfo.status == 400) {
            presenceMsgGroup.setVisibility(View.VISIBLE);

            String fromTime = LastSeenUtils.formatTimestamp(presenceInfo.fromTime);
            String toTime = LastSeenUtils.formatTimestamp(presenceInfo.toTime);
            String dateRange;
            // A toTime of 0 gives the "from" form, and a negative toTime or both ends formatting
            // to the same text gives only the start. Otherwise both ends are joined with a dash.
            if (presenceInfo.toTime == 0) {
                dateRange = AppResources.getFormattedString(R.string.From_date, fromTime);
            } else if (presenceInfo.toTime < 0 || fromTime.equals(toTime)) {
                dateRange = fromTime;
            } else {
                dateRange = fromTime + " - " + toTime;
            }
            presenceOooTimeText.setVisibility(View.VISIBLE);
            presenceOooTimeText.setText(dateRange);

            // Without a custom message the preset message for the status is shown; with neither,
            // the message line is hidden.
            if (!presenceInfo.hasCustomMessage) {
                String msg = PresenceStatus.getStatusMessage(presenceInfo.status);
                if (!TextUtils.isEmpty(msg)) {
                    presenceMsgText.setText(msg);
                    presenceMsgText.setVisibility(View.VISIBLE);
                } else {
                    presenceMsgText.setVisibility(View.GONE);
                }
            } else if (!TextUtils.isEmpty(presenceInfo.message)) {
                presenceMsgText.setText(presenceInfo.message);
                presenceMsgText.setVisibility(View.VISIBLE);
            } else {
                presenceMsgText.setVisibility(View.GONE);
            }
        } else if (presenceInfo.hasCustomMessage && !TextUtils.isEmpty(presenceInfo.message)) {
            // Any status other than out of office shows the group only for a non-empty custom
            // message, and the time line is hidden.
            presenceMsgGroup.setVisibility(View.VISIBLE);

            presenceOooTimeText.setVisibility(View.GONE);
            presenceMsgText.setVisibility(View.VISIBLE);

            presenceMsgText.setText(presenceInfo.message);
        } else {
            presenceMsgGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host. onEdit comes from the edit button, onClose from the up arrow and
     * onRelationDeleted, and onViewAll from the view-all text.
     */
    public interface ProfileDetailListener {
        void onEdit();

        void onClose();

        void onViewAll();
    }
}
