/*
 * Shows and edits the settings of one conversation: a collapsing header with cover or avatar, a
 * notification filter menu, a pin entry, member, guest and bot lists, add-member, leave, delete,
 * rename and duplicate actions, and a pending-client invite panel. onCreate turns the
 * "user_binder" argument into the binder, builds the presenter, the adapters and an
 * activity-scoped pending view model. onViewCreated wires the views and attaches the fragment to
 * the presenter last; the presenter then drives the screen through the MemberInfoView methods.
 * User actions go to the presenter, to the host's ConversationSettingsCallback, or to third-party
 * listeners on the MeetSdk client, which win when set.
 */
package com.belrazo.mepsdk.chat;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.chat.ChatClientPendingViewModel;
import com.belrazo.binder.ui.chat.ChatClientPendingViewModelFactory;
import com.belrazo.binder.ui.chat.PendingClientViewHolder;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.SoftKeyboardListener;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.ContactCache;
import com.belrazo.core.FeatureFlags;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepFeatures;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.internal.MepClientImpl;
import com.belrazo.mepsdk.chat.pin.PinFragment;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.chat.impl.ChatMemberImpl;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class ConversationSettingsFragment extends BaseFragment
        implements MemberInfoView, AppBarLayout.OnOffsetChangedListener, View.OnClickListener, PendingClientViewHolder.PendingClientActionListener {
    private static final String TAG = ConversationSettingsFragment.class.getSimpleName();
    /**
     * Conversation built from the "user_binder" argument in onCreate; onCreate and many view
     * methods dereference it, so the fragment must be given that argument.
     */
    private UserBinder binder;
    /**
     * Combined list of members followed by guests, rebuilt on each updateMemberList; it stays null
     * until the presenter's first update and is what the show-all and add-members callbacks
     * receive.
     */
    private List<Member> members;
    /**
     * Created in onCreate before any view exists, attached in onViewCreated, detached in
     * onDestroyView and cleaned up in onDestroy.
     */
    private MemberInfoPresenter presenter;
    /**
     * Host callback set through setCallback; every use checks it for null, so without one those
     * actions do nothing.
     */
    private ConversationSettingsCallback listener = null;
    /**
     * Only its RGB channels are used: onOffsetChanged combines them with a computed alpha for the
     * cover masks.
     */
    private int whiteColor;
    private AppBarLayout appBarLayout;
    private View collapseGroup;
    private View expandCoverMask;
    private View collapseCoverMask;
    private MXCoverView coverView;
    private MXCoverView avatarView;
    private MXCoverView toolbarCoverView;
    private MXCoverView toolbarAvatarView;
    private AppCompatImageView backButton, editButton;
    private TextView nameText;
    private View memberBadge;
    private TextView memberBadgeText;
    private View notificationGroup;
    /**
     * Built in onViewCreated on the notification group's context; touchListener feeds it every
     * touch on that group.
     */
    private GestureDetector gestureDetector;
    private TextView notificationText;
    private View duplicateButton;
    private View emailGroup;
    private TextView memberCountText;
    private RecyclerView memberList;
    private MemberListAdapter memberAdapter;
    private RecyclerView guestList;
    private TextView guestCountText;
    private View guestGroup;
    private MemberListAdapter guestAdapter;
    private View membersMoreButton;
    private View guestMoreButton;
    private View addMembersLayout;
    private View addMembersBackground;
    private View addGuestButton;
    private TextView guestInfoText;
    private View leaveGroup;
    private View leaveButton;
    private View deleteButton;
    private NestedScrollView scrollView;
    private SoftKeyboardListener keyboardWatcher;
    private TextView pinText;
    /**
     * Scroll position saved when the soft keyboard appears, so the scroll view can return to it
     * when the keyboard hides.
     */
    private int savedScrollY = 0;
    private View pendingClientLayout;
    /**
     * Drives the pending-client panel; onResendClicked, onInviteClicked, showConversation,
     * setEditable and onActivityResult all update it.
     */
    private PendingClientViewHolder pendingClientHelper;
    /**
     * Session feature flags; chatListener is added in onCreate and removed in onDestroy, and
     * clearSelection reads canManage from them.
     */
    private FeatureFlags chatSession;
    /**
     * Obtained with the host activity as scope, so a later get for the same class in that activity
     * returns this same instance.
     */
    private ChatClientPendingViewModel pendingViewModel;
    private RecyclerView botList;
    private MemberListAdapter botAdapter;
    private TextView botCountText;
    private View botGroup;

    /**
     * Re-runs clearSelection whenever the flags change, so the leave and delete buttons follow
     * canManage.
     */
    private final FeatureFlags.Listener chatListener = new FeatureFlags.Listener() {
        @Override
        public void onChanged() {
            clearSelection();
        }
    };

    /**
     * Only onSingleTapUp does anything: it opens the notification group's context menu. The other
     * callbacks do nothing or return false.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // API 24 and later can place the context menu at the tap point; older versions use the
            // call without coordinates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationGroup.showContextMenu(motionEvent.getX(), motionEvent.getY());
            } else {
                notificationGroup.showContextMenu();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Returning true consumes each touch, so the view's own touch handling, long press included,
     * does not run; the context menu opens only through the single-tap path above.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            gestureDetector.onTouchEvent(motionEvent);
            return true;
        }
    };

    // Maps the notification context menu ids to the presenter's filter values.
    private static int menuIdToFilter(int id) {
        // Example: id 200 gives filter 10. Ids other than 100, 200 and 300 give -1, which
        // onContextItemSelected treats as not handled.
        switch (id) {
            case 100:
                return 0;
            case 200:
                return 10;
            case 300:
                return 20;
            default:
                return -1;
        }
    }

    /**
     * Acts at once through the presenter, with no confirmation dialog.
     */
    private void makeOwner(Member member) {
        presenter.updateMember(member);
    }

    /**
     * Refuses when the conversation is read-only, hands the member to a third-party listener if
     * one is registered, and otherwise asks for confirmation; the removal itself happens in
     * onClickPositive.
     */
    private void confirmRemoveMember(Member member) {
        // The read-only refusal needs both a callback and a binder; without a callback the method
        // goes on to the steps below.
        if (listener != null && binder != null && binder.isReadOnly()) {
            listener.onActionNotAllowed();
            return;
        }

        if (member == null) {
            return;
        }
        MepClientImpl callbacks = MeetSdk.getClient();
        // This local listener hides the callback field of the same name; when the SDK client has
        // one, it gets the member wrapped in ChatMemberImpl and no dialog is shown.
        ActionListener<ChatMember> listener = callbacks.getRemoveMemberListener();
        if (listener != null) {
            Log.i(TAG, "callback to third-party for removing chat member");
            listener.onAction(null, new ChatMemberImpl(member));
            return;
        }

        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getHostActivity());
        builder.setMessage(AppResources.getFormattedString(com.belrazo.mepsdk.R.string.Msg_remove_member, ShareUtils.getDisplayName(member)));
        // The fragment handles both buttons; results come back through onClickPositive and
        // onClickNegative, which switch on the dialog tag.
        builder.setPositiveButton(com.belrazo.mepsdk.R.string.YES, this);
        builder.setNegativeButton(com.belrazo.mepsdk.R.string.NO, this);
        // Only the item and object ids are stored, wrapped with Parceler under "entity" in the
        // dialog arguments, so onClickPositive can rebuild the member from the dialog itself when
        // "remove_member_dlg" is confirmed.
        EntityVO entityVO = new BinderMemberVO();
        entityVO.setItemId(member.getId());
        entityVO.setObjectId(member.getObjectId());
        Bundle data = new Bundle();
        data.putParcelable("entity", Parcels.wrap(entityVO));
        builder.setArguments(data);
        showDialog(builder.build(), "remove_member_dlg");
    }

    private void openDuplicateConversation() {
        // The binder is copied into a UserBinderVO under the same "user_binder" key that onCreate
        // reads.
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        args.putParcelable("user_binder", Parcels.wrap(userBinderVO));
        Intent intent = new Intent(getHostActivity(), DuplicateConversationActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * setViewProvider(this) makes the dialog ask getView(CommonDialog) for its body; the tag is
     * what makes getView supply the name editor.
     */
    private void showRenameDialog() {
        FragmentActivity activity = getHostActivity();

        if (activity == null) {
            return;
        }

        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(activity);
        builder.setTitle(R.string.Rename_Conversation);
        builder.setViewProvider(this);
        builder.setPositiveButton(R.string.Save, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.build(), "rename_conversation_dialog");
    }

    /**
     * Turns a presenter filter value into a label, with the same owner rule as
     * onCreateContextMenu. Example: 10 with an owner gives Mentions_Assigned_ToDos, 10 otherwise
     * gives Mentions, and unknown values fall back to All_Activities.
     */
    private int getFilterLabel(int filter) {
        switch (filter) {
            case 0:
                return R.string.All_Activities;
            case 10:
                if (presenter != null && presenter.isOwner()) {
                    return R.string.Mentions_Assigned_ToDos;
                }
                return R.string.Mentions;
            case 20:
                return R.string.Nothing_Muted;
        }
        return R.string.All_Activities;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        chatSession = SessionManager.getInstance().getFeatureFlags();
        // Paired with removeSessionListener in onDestroy.
        chatSession.addSessionListener(chatListener);
        IntentFilter filter = new IntentFilter("action_close_by_pin");
        // pinReceiver finishes the host activity when this local broadcast arrives; it is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(pinReceiver, filter);

        Bundle args = getArguments();
        if (args != null) {
            // Only a UserBinderVO is accepted and converted to a UserBinder; any other value
            // leaves binder unset.
            Object extra = Parcels.unwrap(args.getParcelable("user_binder"));
            if (extra instanceof UserBinderVO) {
                binder = ((UserBinderVO) extra).toUserBinder();
            }
        }

        // The presenter gets the binder now, but it gets the view only at the end of
        // onViewCreated.
        presenter = new ChatInfoPresenter();
        presenter.initialize(binder);
        // Only the member adapter is given the binder; the guest and bot adapters are built
        // without it.
        memberAdapter = new MemberListAdapter(getContext(), binder);
        guestAdapter = new MemberListAdapter(getContext());
        botAdapter = new MemberListAdapter(getContext());
        whiteColor = getResources().getColor(R.color.mxWhite);

        // A bare Binder holding only the board id is enough for the pending-client data source;
        // showEmptyState builds the cover the same way.
        Binder groupBinder = new Binder();
        groupBinder.setBoardId(binder.getBoardId());
        ChatClientPendingViewModelFactory factory = new ChatClientPendingViewModelFactory(ChatClientPendingViewModel.createDataSource(groupBinder));
        pendingViewModel = ViewModelProviders.of(getHostActivity(), factory).get(ChatClientPendingViewModel.class);
        // init runs on every onCreate, even when the provider returns an existing instance.
        pendingViewModel.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_conversation_settings, container, false);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires an AppCompatActivity host. The toolbar becomes the action bar with
        // title and up arrow off; the layout's own back and edit image views take their place.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.conversation_settings_toolbar);
            toolbar.setTitle(null);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        coverView = view.findViewById(R.id.conversation_settings_cover);
        avatarView = view.findViewById(R.id.conversation_settings_avatar);
        toolbarCoverView = view.findViewById(R.id.cover_conversation_settings_toolbar);
        toolbarAvatarView = view.findViewById(R.id.avatar_conversation_settings_toolbar);
        appBarLayout = view.findViewById(R.id.abl_conversation_settings);
        appBarLayout.addOnOffsetChangedListener(this);
        backButton = view.findViewById(R.id.iv_conversation_settings_toolbar_back);
        editButton = view.findViewById(R.id.iv_conversation_settings_toolbar_edit);
        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        expandCoverMask = view.findViewById(R.id.v_conversation_settings_expand_cover_mask);
        collapseCoverMask = view.findViewById(R.id.v_conversation_settings_collapse_cover_mask);
        collapseGroup = view.findViewById(R.id.fl_conversation_settings_collapse_group);
        nameText = view.findViewById(R.id.conversation_settings_name);
        memberBadge = view.findViewById(R.id.conversation_settings_member_badge);
        memberBadgeText = view.findViewById(R.id.conversation_settings_member_badge_text);
        notificationGroup = view.findViewById(R.id.conversation_settings_notification_group);
        // The same flag is checked again in showAddMemberDialog, which can change this visibility
        // later.
        if (MepFeatures.isHideNotification()) {
            notificationGroup.setVisibility(View.GONE);
        } else {
            notificationGroup.setVisibility(View.VISIBLE);
        }
        gestureDetector = new GestureDetector(notificationGroup.getContext(), gestureListener);
        notificationGroup.setOnTouchListener(touchListener);
        // Needed so showContextMenu on the group reaches onCreateContextMenu.
        registerForContextMenu(notificationGroup);
        pinText = view.findViewById(R.id.conversation_settings_pin_text);
        // The pin row is hidden when BinderUtils reports pins disabled for this binder.
        view.findViewById(R.id.conversation_settings_pin_group).setVisibility(BinderUtils.isPinDisabled(binder) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.conversation_settings_pin_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the board id, and forwards the "extra_arg_is_from_timeline" flag from
                // this fragment's own arguments, false when absent.
                Bundle args = new Bundle();
                args.putString("binderId", binder.getBoardId());
                if (getArguments() != null) {
                    args.putBoolean("extra_arg_is_from_timeline", getArguments().getBoolean("extra_arg_is_from_timeline", false));
                }
                UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8), PinFragment.class.getName(), args, PinFragment.class.getSimpleName());
            }
        });
        notificationText = view.findViewById(R.id.conversation_settings_notification_text);
        emailGroup = view.findViewById(R.id.conversation_settings_email_group);
        // The email row is shown only when the presenter allows removing members; a click still
        // reports onActionNotAllowed for a read-only conversation.
        if (presenter.canRemoveMember()) {
            emailGroup.setVisibility(View.VISIBLE);
            emailGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        if (binder != null && binder.isReadOnly()) {
                            listener.onActionNotAllowed();
                        } else {
                            listener.onEmailClicked(presenter.getEmail());
                        }
                    }
                }
            });
        } else {
            emailGroup.setVisibility(View.GONE);
        }
        memberCountText = view.findViewById(R.id.conversation_settings_member_count);
        memberList = view.findViewById(R.id.conversation_settings_members);
        // With nested scrolling off, the lists scroll as part of the outer NestedScrollView
        // instead of on their own.
        memberList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        memberList.setNestedScrollingEnabled(false);
        memberList.setAdapter(memberAdapter);
        guestCountText = view.findViewById(R.id.conversation_settings_guest_count);
        guestList = view.findViewById(R.id.conversation_settings_guest);
        guestList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        guestList.setNestedScrollingEnabled(false);
        guestList.setAdapter(guestAdapter);
        memberAdapter.setClickListener(new MemberListAdapter.MemberClickListener() {
            @Override
            public void onMemberClick(Member member) {
                // A profile opens only for another, enabled member, only when the profile page
                // feature is on, and not for the owner of a team conversation.
                if (member.isMyself() || member.isDisabled()) {
                    return;
                }

                if (!FeatureConfig.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
                    return;
                }
                if (binder != null && binder.isTeamConversation() && member.isOwner()) {
                    return;
                }
                FragmentActivity activity = getHostActivity();
                if (activity == null) {
                    return;
                }
                Intent intent = ProfileDetailsActivity.createChatAndEditHiddenIntent(activity, member, true, true);
                startActivity(intent);
            }

            @Override
            public void onMemberLongClick(View view, Member member) {
                Activity activity = getHostActivity();
                if (activity == null) {
                    return;
                }
                PopupMenu menu = new PopupMenu(activity, view);
                // MemberMenus picks the items from the member, the binder and the presenter's
                // user, enabled and joined states; if it adds none, no menu is shown.
                MemberMenus.populateMenu(menu, member, binder, presenter.getUser(), presenter.isEnabled(), presenter.isJoined());
                if (menu.getMenu().size() == 0) {
                    return;
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Item 1 makes the member owner at once, and item 2 goes through
                        // confirmRemoveMember's checks and dialog. Returning false leaves the
                        // click unconsumed.
                        if (item.getItemId() == MemberMenus.POPUP_MENU_ID_MAKE_OWNER) {
                            makeOwner(member);
                        }
                        if (item.getItemId() == MemberMenus.POPUP_MENU_ID_REMOVE) {
                            confirmRemoveMember(member);
                        }
                        return false;
                    }
                });
                menu.show();
            }
        });

        // Same handling as the member list, except that the team-conversation owner rule does not
        // apply to guests.
        guestAdapter.setClickListener(new MemberListAdapter.MemberClickListener() {
            @Override
            public void onMemberClick(Member member) {
                if (member.isMyself() || member.isDisabled()) {
                    return;
                }

                if (!FeatureConfig.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
                    return;
                }

                FragmentActivity activity = getHostActivity();
                if (activity == null) {
                    return;
                }
                Intent intent = ProfileDetailsActivity.createChatAndEditHiddenIntent(activity, member, true, true);
                startActivity(intent);
            }

            @Override
            public void onMemberLongClick(View view, Member member) {
                Activity activity = getHostActivity();
                if (activity == null) {
                    return;
                }
                PopupMenu menu = new PopupMenu(activity, view);
                MemberMenus.populateMenu(menu, member, binder, presenter.getUser(), presenter.isEnabled(), presenter.isJoined());
                if (menu.getMenu().size() == 0) {
                    return;
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == MemberMenus.POPUP_MENU_ID_MAKE_OWNER) {
                            makeOwner(member);
                        }
                        if (item.getItemId() == MemberMenus.POPUP_MENU_ID_REMOVE) {
                            confirmRemoveMember(member);
                        }
                        return false;
                    }
                });
                menu.show();
            }
        });

        membersMoreButton = view.findViewById(R.id.conversation_settings_members_more);
        // Both "more" buttons send the combined member and guest list, not just their own section.
        membersMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onShowAllMembers(binder, members);
                }
            }
        });
        guestMoreButton = view.findViewById(R.id.conversation_settings_guest_more);
        guestMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onShowAllMembers(binder, members);
                }
            }
        });
        guestGroup = view.findViewById(R.id.conversation_settings_guest_group);
        addMembersLayout = view.findViewById(R.id.layout_add_members);
        addMembersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A third-party add-member listener, when registered and a binder exists, gets the
                // board id and the flow stops; otherwise the host callback gets the current
                // combined list.
                MepClientImpl callbacks = MeetSdk.getClient();
                ActionListener<String> listener = callbacks.getAddMemberListener();
                if (listener != null && binder != null) {
                    Log.i(TAG, "callback to third-party for adding chat member");
                    listener.onAction(null, binder.getBoardId());
                    return;
                }

                // The qualified this is needed because the local listener hides the callback
                // field.
                if (ConversationSettingsFragment.this.listener != null) {
                    ConversationSettingsFragment.this.listener.onAddMembers(members);
                }
            }
        });
        addMembersBackground = view.findViewById(R.id.layout_add_members_bg);
        addGuestButton = view.findViewById(R.id.tv_add_guest);
        guestInfoText = view.findViewById(R.id.tv_can_add_guest_info);
        leaveButton = view.findViewById(R.id.conversation_settings_leave);
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLeaveDialog();
            }
        });
        deleteButton = view.findViewById(R.id.conversation_settings_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
        leaveGroup = view.findViewById(R.id.conversation_settings_leave_group);
        scrollView = view.findViewById(R.id.conversation_settings_scroll);
        // Saves the scroll position when the keyboard appears and scrolls back smoothly when it
        // hides, for example after the rename dialog. onDestroyView removes the watcher.
        keyboardWatcher = SoftKeyboardListener.attach(getHostActivity(), new SoftKeyboardListener.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardHide(int height) {
                scrollView.smoothScrollTo(0, savedScrollY);
            }

            @Override
            public void onKeyboardShow(int height) {
                savedScrollY = scrollView.getScrollY();
            }
        });

        this.pendingClientLayout = view.findViewById(R.id.layout_pending_client);
        this.pendingClientHelper = new PendingClientViewHolder();
        // The fragment is the panel's action listener, receiving onResendClicked and
        // onInviteClicked; the panel starts hidden until setEditable shows it.
        pendingClientHelper.bind(getHostActivity(), pendingViewModel, pendingClientLayout, binder.getSocialType(), this);
        this.pendingClientLayout.setVisibility(View.GONE);

        duplicateButton = view.findViewById(R.id.conversation_settings_duplicate);
        duplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDuplicateConversation();
            }
        });

        this.botCountText = view.findViewById(R.id.conversation_settings_bot_count);
        this.botGroup = view.findViewById(R.id.conversation_settings_bot_group);
        botList = view.findViewById(R.id.conversation_settings_bot);
        botList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        botList.setNestedScrollingEnabled(false);
        botList.setAdapter(botAdapter);
        // Attached last, so any callback the presenter makes here finds every view already
        // assigned.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view-bound parts go here, while the presenter itself lives on until onDestroy.
        keyboardWatcher.removeGlobalLayoutListener();
        presenter.detachView();
    }

    @Override
    public void onDestroy() {
        // Undoes what onCreate set up: presenter, feature-flag listener, then the pin receiver,
        // before the superclass call.
        if (presenter != null) {
            presenter.cleanup();
        }

        if (chatSession != null) {
            chatSession.removeSessionListener(chatListener);
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pinReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart, setUserVisibleHint and onHiddenChanged each pass the fragment's current
        // visibility to the presenter.
        presenter.setVisible(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        presenter.setVisible(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        presenter.setVisible(!hidden);
    }

    /**
     * Replaces any earlier callback; passing null turns off the callback-driven actions.
     */
    public void setCallback(ConversationSettingsCallback listener) {
        this.listener = listener;
    }

    @Override
    public void showEmptyState() {
        // The edit button needs all five checks: not self, not blocked, not external,
        // presenter.isDeactivated and name editing enabled.
        if (!presenter.isSelf() && !presenter.isBlocked() && !binder.isExternal() && presenter.isDeactivated() && MepFeatures.isEditNameEnabled()) {
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
        }
        nameText.setText(presenter.getTitle());

        // Direct and service conversations, and those with a contact relation, use the avatar
        // view; others use the cover. The header and toolbar copies switch together so the
        // collapsed toolbar matches.
        if (binder.isDirectConversation() || binder.isServiceConversation() || SessionManager.getInstance().getContactCache().getRelation(binder) != null) {
            avatarView.setVisibility(View.VISIBLE);
            toolbarAvatarView.setVisibility(View.VISIBLE);
            Binder groupBinder = new Binder();
            groupBinder.setBoardId(binder.getBoardId());
            AvatarHelper.showBinderCover(avatarView, groupBinder);
            AvatarHelper.showBinderCover(toolbarAvatarView, groupBinder);

            coverView.setVisibility(View.GONE);
            toolbarCoverView.setVisibility(View.GONE);
        } else {
            coverView.setVisibility(View.VISIBLE);
            toolbarCoverView.setVisibility(View.VISIBLE);
            Binder groupBinder = new Binder();
            groupBinder.setBoardId(binder.getBoardId());
            AvatarHelper.showBinderCover(coverView, groupBinder);
            AvatarHelper.showBinderCover(toolbarCoverView, groupBinder);

            avatarView.setVisibility(View.GONE);
            toolbarAvatarView.setVisibility(View.GONE);
        }
        // The badge shows when MepUiUtil.shouldCheckTimeout is true, and that same test picks
        // Client over internal as its text; the text is hidden while the presenter is editable.
        memberBadge.setVisibility(MepUiUtil.shouldCheckTimeout(binder) ? View.VISIBLE : View.GONE);
        memberBadgeText.setVisibility(presenter.isEditable() ? View.GONE : View.VISIBLE);
        memberBadgeText.setText(MepUiUtil.shouldCheckTimeout(binder) ? R.string.Client : R.string.internal);
    }

    @Override
    public void showMenu(View view) {
        // The copy goes under the key "UserBinderVO", and request code 141 ties the result to
        // onActivityResult.
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        UiUtils.startFragmentActivityForResult(getHostActivity(), this, 141, MXStackActivity.class, ConversationMenuFragment.class.getName(), args, null);
    }

    @Override
    public void hideEmptyState() {
        // The duplicate button follows presenter.isSelectable.
        if (presenter.isSelectable()) {
            duplicateButton.setVisibility(View.VISIBLE);
        } else {
            duplicateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearSelection() {
        // The leave row is hidden when neither flag is set. Example: muted and admin, but
        // canManage false, shows only the leave button.
        boolean isMuted = presenter.isMuted();
        boolean isAdmin = presenter.isAdmin();
        if (chatSession != null) {
            isAdmin = isAdmin && chatSession.canManage();
        }
        if (!isMuted && !isAdmin) {
            leaveGroup.setVisibility(View.GONE);
        } else {
            leaveGroup.setVisibility(View.VISIBLE);
            leaveButton.setVisibility(isMuted ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateMemberList(List<Member> members, int memberCount, List<Member> guests, int guestCount) {
        // A null members list leaves the screen and the combined list unchanged.
        if (members == null) {
            return;
        }

        if (this.members == null) {
            this.members = new ArrayList<>();
        }
        // The combined list is cleared before refilling, so repeated updates don't pile up
        // duplicates.
        this.members.clear();
        if (members != null) {
            this.members.addAll(members);
        }
        if (guests != null) {
            this.members.addAll(guests);
        }
        // The count labels use the counts passed in, not list sizes, so they can exceed the rows
        // shown.
        memberCountText.setText(AppResources.getQuantityString(R.plurals.x_Members, memberCount, memberCount));
        if (presenter.isEditable()) {
            memberAdapter.setMembers(members);
            membersMoreButton.setVisibility(View.GONE);
        } else {
            // When not editable, at most five rows are shown. Example: 8 members show the first 5
            // through a subList view, with the more button visible.
            if (members.size() > 5) {
                memberAdapter.setMembers(members.subList(0, 5));
                membersMoreButton.setVisibility(View.VISIBLE);
            } else {
                memberAdapter.setMembers(members);
                membersMoreButton.setVisibility(View.GONE);
            }
        }
        if (presenter.isChecked()) {
            addMembersLayout.setVisibility(View.VISIBLE);
            // A read-only or missing binder disables the add row and greys its background;
            // otherwise it takes the branding color.
            boolean enabled = binder != null && !binder.isReadOnly();
            addMembersLayout.setEnabled(enabled);
            if (enabled) {
                addMembersBackground.getBackground().setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
            } else {
                addMembersBackground.getBackground().setColorFilter(BrandingManager.getInstance().getDisabledGreyFilter());
            }
            // && binds tighter than ||, so the guest button shows for an external conversation, or
            // for a team conversation when the current user is an org admin.
            if (binder != null && (binder.isExternal() || binder.isTeamConversation() && MyProfileInteractorImpl.getInstance().getCurrentUser().isOrgAdmin()))
            {
                addGuestButton.setVisibility(View.VISIBLE);
            } else {
                addGuestButton.setVisibility(View.GONE);
            }
        } else {
            addMembersLayout.setVisibility(View.GONE);
        }
        // An empty or null guest list hides the whole guest section.
        if (guests == null || guests.isEmpty()) {
            guestCountText.setVisibility(View.GONE);
            guestGroup.setVisibility(View.GONE);
            guestMoreButton.setVisibility(View.GONE);
        } else {
            guestCountText.setVisibility(View.VISIBLE);
            guestGroup.setVisibility(View.VISIBLE);
            guestInfoText.setVisibility(View.GONE);
            guestCountText.setText(AppResources.getQuantityString(R.plurals.x_Guests, guestCount, guestCount));
            if (presenter.isEditable()) {
                guestAdapter.setMembers(guests);
                guestMoreButton.setVisibility(View.GONE);
            } else {
                guestAdapter.setMembers(guests);
            }
        }
        // Whatever the branches above set, the guest more button and guest info text end up
        // hidden.
        guestMoreButton.setVisibility(View.GONE);
        guestInfoText.setVisibility(View.GONE);
    }

    @Override
    public void showMemberCount(int count) {
        if (pinText != null) {
            // The count is written into the pin row's text.
            pinText.setText("" + count);
        }
    }

    @Override
    public void refreshList() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    @Override
    public void notifyMembersChanged() {
        // Only a toast; the lists are refreshed elsewhere.
        UiUtils.showToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    @Override
    public void showConfirmDialog(int errorCode, DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialogBuilder(activity);
        // Error code 3000 gets the no-internet text; any other code gets the generic text. Retry
        // calls the given listener, and Dismiss only closes.
        if (errorCode == 3000) {
            builder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, listener)
                .show();
    }

    @Override
    public View getView(CommonDialog dialog) {
        // Only the rename dialog gets a custom body; other tags fall through to the superclass.
        if ("rename_conversation_dialog".equals(dialog.getTag())) {
            Activity activity = getHostActivity();

            if (activity == null) {
                return null;
            }

            View view = activity.getLayoutInflater().inflate(R.layout.layout_dialog_with_branding_edit, null);
            EditText editText = view.findViewById(R.id.edit_dialog);
            TextInputLayout layout = view.findViewById(R.id.edit_layout_dialog);
            layout.setHint(AppResources.getString(R.string.Conversation_Name));
            // The current title is filled in and selected, so typing replaces it.
            editText.setText(presenter.getTitle());
            editText.selectAll();

            return view;
        }
        return super.getView(dialog);
    }

    @Override
    public void onClickPositive(CommonDialog dlg) {
        super.onClickPositive(dlg);
        String tag = dlg.getTag();
        // Switches on the dialog tag to find which confirmation this is.
        if ("rename_conversation_dialog".equals(tag)) {
            EditText editText = dlg.getDialog().findViewById(R.id.edit_dialog);
            // The name is trimmed and ignored if empty. Example: "  Team  " sets "Team", while "
            // " sets nothing. The keyboard is hidden either way.
            String name = editText.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                name = name.trim();
                if (!TextUtils.isEmpty(name)) {
                    presenter.setTitle(name);
                }
            }
            UiUtils.hideKeyboard(getHostActivity(), editText);
        } else if ("delete_conversation_dialog".equals(tag)) {
            // Confirming delete calls presenter.refresh.
            presenter.refresh();
        } else if ("leave_conversation_dialog".equals(tag)) {
            // Confirming leave calls presenter.dismissDialog.
            presenter.dismissDialog();
        } else if ("remove_member_dlg".equals(tag)) {
            Bundle data = dlg.getArguments();
            if (data != null) {
                // Rebuilds the member from the "entity" argument stored by confirmRemoveMember and
                // gives it to the presenter.
                Object extra = Parcels.unwrap(data.getParcelable("entity"));
                if (extra instanceof BinderMemberVO) {
                    Member member = ((BinderMemberVO) extra).toBinderMember();
                    if (presenter != null) {
                        presenter.setMember(member);
                    }
                }
            }
        }
    }

    @Override
    public void onClickNegative(CommonDialog dlg) {
        super.onClickNegative(dlg);
        // Only the rename dialog needs the keyboard hidden on cancel.
        if ("rename_conversation_dialog".equals(dlg.getTag())) {
            EditText editText = dlg.getDialog().findViewById(R.id.edit_dialog);
            UiUtils.hideKeyboard(getHostActivity(), editText);
        }
    }

    // Fades the cover masks and toggles the collapsed toolbar group as the app bar scrolls.
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        Log.d(TAG, "onOffsetChanged(), verticalOffset: {}", i);
        // The offset arrives zero or negative, so its absolute value measures how far the app bar
        // has collapsed.
        int offset = Math.abs(i);
        int range = appBarLayout.getTotalScrollRange();
        Log.d(TAG, "totalScrollRange: {}", range);
        // The raw scroll offset, capped at 255, becomes the alpha of the white expanded-cover mask,
        // so the cover whitens the further the app bar is pushed up.
        int expandOpaque = Color.argb(Math.min(offset, 255), Color.red(whiteColor), Color.green(whiteColor), Color.blue(whiteColor));
        // collapseOffset is the distance still left to full collapse, floored at 0; doubling it
        // makes the toolbar mask fade out over the last 128 pixels or so.
        int collapseOffset = range - offset;
        if (collapseOffset < 0) {
            collapseOffset = 0;
        }
        int collapseOpaque = Color.argb(Math.min(2 * collapseOffset, 255), Color.red(whiteColor), Color.green(whiteColor), Color.blue(whiteColor));

        // Example with range 300: at offset 100 the collapsed group is invisible (100 <= 150) and
        // the expand mask has alpha 100; at offset 250 the group shows, the expand mask alpha is
        // 250 and the collapse mask alpha is 2 * 50 = 100.
        if (offset <= range / 2) {
            collapseGroup.setVisibility(View.INVISIBLE);
        } else {
            collapseGroup.setVisibility(View.VISIBLE);
            collapseCoverMask.setBackgroundColor(collapseOpaque);
        }
        expandCoverMask.setBackgroundColor(expandOpaque);
    }

    @Override
    public void onClick(View view) {
        // Back goes to the host callback; edit opens the rename dialog.
        if (view.getId() == R.id.iv_conversation_settings_toolbar_back) {
            if (listener != null) {
                listener.onBackClicked();
            }
        } else if (view.getId() == R.id.iv_conversation_settings_toolbar_edit) {
            showRenameDialog();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == notificationGroup) {
            // Ids 100, 200 and 300 must match menuIdToFilter. The label for 200 follows the owner
            // rule in getFilterLabel.
            menu.add(0, 100, 0, R.string.All_Activities);
            if (presenter.isOwner()) {
                menu.add(0, 200, 0, R.string.Mentions_Assigned_ToDos);
            } else {
                menu.add(0, 200, 0, R.string.Mentions);
            }
            menu.add(0, 300, 0, R.string.Nothing_Muted);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items that map to -1 are left to the superclass; a known item is checked and its filter
        // value goes to presenter.showMemberCount.
        int menuId = menuIdToFilter(item.getItemId());
        if (menuId != -1) {
            item.setChecked(true);
            presenter.showMemberCount(menuId);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResendClicked(View view) {
        // The panel shows its sending state before the presenter's onMoreClicked runs.
        if (pendingClientHelper != null) {
            pendingClientHelper.showSending();
        }
        if (presenter != null) {
            presenter.onMoreClicked(view);
        }
    }

    @Override
    public void showConversation(UserBinder userBinder, boolean success) {
        if (pendingClientHelper != null) {
            // Success sets status 200 and failure 0, then the panel is redrawn.
            pendingClientHelper.showStatus(success ? 200 : 0);
            pendingClientHelper.refreshView();
        }
    }

    @Override
    public void onInviteClicked(View view) {
        // While the presenter is loading, the tap is only logged, so a second tap does not start
        // another send.
        if (presenter != null && presenter.isLoading()) {
            Log.i(TAG, "onSendInvitation: notify callback");
            return;
        }
        if (pendingClientHelper != null) {
            pendingClientHelper.showSending();
        }
        if (presenter != null) {
            presenter.onAvatarClicked(view);
        }
    }

    @Override
    public void setAdminVisible(boolean visible) {
        // Forwards visibility to the activity-scoped pending view model.
        if (pendingViewModel != null) {
            pendingViewModel.setVisible(visible);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request 141 from showMenu with RESULT_OK; the "isSuccess" extra, false when
        // absent, picks status 200 or 0 like showConversation.
        if (requestCode == 141 && resultCode == Activity.RESULT_OK) {
            if (pendingClientHelper != null) {
                pendingClientHelper.showStatus(data.getBooleanExtra("isSuccess", false) ? 200 : 0);
                pendingClientHelper.refreshView();
            }
        }
    }

    /**
     * Implemented by the host; the fragment calls it for back, add-members, not-allowed, show-all,
     * refresh and email actions.
     */
    public interface ConversationSettingsCallback {
        void onBackClicked();

        void onAddMembers(List<Member> existingMembers);

        void onActionNotAllowed();

        void onShowAllMembers(UserBinder userBinder, List<Member> members);

        void onRefresh();

        void onEmailClicked(String email);
    }

    @Override
    public void setEditable(boolean editable) {
        if (pendingClientLayout != null) {
            // With no presenter the panel may show; otherwise presenter.isHidden must be true, and
            // the panel shows only when editable is also true.
            boolean canShow = presenter != null ? presenter.isHidden() : true;
            Log.i(TAG, "onUserRelationPending: canShow={}", canShow);
            pendingClientLayout.setVisibility(editable && canShow ? View.VISIBLE : View.GONE);
        }
        if (editable && pendingClientHelper != null) {
            pendingClientHelper.refreshView();
        }
    }

    @Override
    public void showAddMemberDialog() {
        // When editable, the notification row is hidden; otherwise it follows the
        // hide-notification flag and shows the label for the presenter's current filter value.
        if (presenter.isEditable()) {
            notificationGroup.setVisibility(View.GONE);
        } else {
            notificationGroup.setVisibility(MepFeatures.isHideNotification() ? View.GONE : View.VISIBLE);
            notificationText.setText(getFilterLabel(presenter.getMemberCount()));
        }
    }

    @Override
    public void showMembers(List<Member> bots, int memberCount) {
        // An empty or null bot list hides the integrations section; the count label uses
        // memberCount, not the list size.
        if (bots == null || bots.isEmpty()) {
            this.botCountText.setVisibility(View.GONE);
            this.botGroup.setVisibility(View.GONE);
        } else {
            this.botCountText.setVisibility(View.VISIBLE);
            this.botGroup.setVisibility(View.VISIBLE);
            botCountText.setText(AppResources.getQuantityString(R.plurals.x_Integrations, memberCount, memberCount));
            this.botAdapter.setMembers(bots);
        }
    }

    /**
     * Registered in onCreate only for "action_close_by_pin"; on that action it finishes the host
     * activity.
     */
    BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_by_pin".equals(intent.getAction())) {
                getHostActivity().finish();
            }
        }
    };

    private void showDeleteDialog() {
        FragmentActivity activity = getHostActivity();

        if (activity == null) {
            return;
        }

        // The destructive button uses the danger color; confirming reaches onClickPositive under
        // "delete_conversation_dialog".
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(activity);
        builder.setTitle(R.string.Delete_Conversation);
        builder.setMessage(R.string.You_wont_be_able_to_recover);
        builder.setPositiveButton(R.string.Delete, this, AppResources.getColor(R.color.mxColorDanger));
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.build(), "delete_conversation_dialog");
    }

    private void showLeaveDialog() {
        FragmentActivity activity = getHostActivity();

        if (activity == null) {
            return;
        }

        // Same dialog pattern as delete; confirming reaches onClickPositive under
        // "leave_conversation_dialog".
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(activity);
        builder.setTitle(R.string.Leave_Conversation_x);
        builder.setMessage(R.string.You_will_need_to_be_invited);
        builder.setPositiveButton(R.string.Leave, this, AppResources.getColor(R.color.mxColorDanger));
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.build(), "leave_conversation_dialog");
    }
}
