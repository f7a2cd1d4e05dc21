/*
 * Shows a binder's member list in a RecyclerView under a toolbar title that counts them, and acts
 * as the view for the MembersPresenterImpl it creates in onCreate. newInstance packs the binder
 * and an optional initial member list into the arguments as parcelled ids. onViewCreated unpacks
 * that list, shows it at once, then attaches itself so that presenter updates replace it through
 * showBinderMembers. A long press builds a popup through MemberMenus and routes its two ids to
 * makeOwner or removeMember. Removal goes either to a client-registered listener or through a
 * confirmation dialog whose positive click hands the member to the presenter, and lifecycle and
 * visibility changes are forwarded to the presenter.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.sdk.chat.impl.ChatMemberImpl;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class MembersFragment extends BaseFragment implements BinderChatView {
    /**
     * Receives the currently shown members when the add button is pressed and no client add
     * listener is registered.
     */
    public interface MembersUpdateListener {
        void onMembersChanged(List<Member> members);
    }

    private Toolbar toolbar;
    private MemberListAdapter adapter;

    private BinderChatPresenter presenter;

    /**
     * Holds the last list passed to showBinderMembers; it is null until onViewCreated shows the
     * initial invited list.
     */
    private List<Member> members;
    private MembersUpdateListener callback;
    /**
     * Rebuilt from the parcelled arguments in onCreate, and stays null if the fragment has no
     * arguments.
     */
    private UserBinder userBinder;

    private void makeOwner(Member member) {
        presenter.makeOwner(member);
    }

    /**
     * A registered client remove listener takes over entirely and no dialog is shown. Otherwise
     * the member's item id and object id travel in the dialog's arguments, so onClickPositive can
     * rebuild the member after the dialog round trip.
     */
    private void removeMember(Member item) {
        if(item == null) {
            return;
        }

        ActionListener<ChatMember> callback = MeetSdk.getClient().getRemoveMemberListener();
        if (callback != null) {
            Log.i("ConversationSettings", "callback to third-party for removing chat member");
            callback.onAction(null, new ChatMemberImpl(item));
        } else {
            CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getHostActivity());
            builder.setMessage(AppResources.getString(R.string.Msg_remove_member, ShareUtils.getDisplayName(item)));
            builder.setPositiveButton(R.string.YES, this);
            builder.setNegativeButton(R.string.NO, this);
            // keep the member's ids so the confirmed dialog knows whom to remove
            EntityVO entity = new BinderMemberVO();
            entity.setItemId(item.getId());
            entity.setObjectId(item.getObjectId());
            Bundle args = new Bundle();
            args.putParcelable("entity", Parcels.wrap(entity));
            builder.setArguments(args);
            // onClickPositive checks this tag to recognise the removal dialog among any others the
            // fragment shows.
            super.showDialog(builder.build(), "remove_member_dlg");
        }
    }

    /**
     * Only ids are parcelled, not full members. A null or empty list leaves out the
     * invited-members key, which onViewCreated checks before unpacking. For example, two members
     * give a list of two BinderMemberVO entries, each holding its item id and object id.
     */
    public static MembersFragment newInstance (UserBinder binder, List<Member> members) {
        Bundle args = new Bundle();
        if (members != null && !members.isEmpty()) {
            List<EntityVO> list = new ArrayList<>();
            for (Member member : members) {
                EntityVO entityVO = new BinderMemberVO();
                entityVO.setItemId(member.getId());
                entityVO.setObjectId(member.getObjectId());
                list.add(entityVO);
            }
            args.putParcelable("extra_invited_members", Parcels.wrap(list));
        }

        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        // onCreate unwraps this same key to recover the binder, so the key strings in both places
        // must match.
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));

        MembersFragment fragment = new MembersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void showInviteSentTip() {
        UiUtils.showToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    @Override
    public void showBinderMembers(List<Member> members) {
        this.members = members;
        adapter.setMembers(this.members);
        // The title counts the given list; for example, three members format the Members_x string
        // with 3.
        toolbar.setTitle(AppResources.getString(R.string.Members_x, this.members.size()));
    }

    @Override
    public void showDialog(int errorCode, DialogInterface.OnClickListener onClickListener) {
        FragmentActivity activity = getHostActivity();
        // Presenter callbacks can arrive after the fragment has left its activity, and no dialog
        // is built then.
        if (activity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialogBuilder(activity);

        // 3000: no network connection
        if (errorCode == 3000) {
            builder.setTitle(R.string.No_Internet_Connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        // Retry hands control back to the caller's listener, which in the presenter re-runs the
        // failed remove or make-owner request.
        builder.setNegativeButton(R.string.Dismiss, null)
            .setPositiveButton(R.string.Retry, onClickListener)
            .show();
    }

    public void setCallback(MembersUpdateListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClickPositive(CommonDialog dlg) {
        super.onClickPositive(dlg);
        // Only the remove confirmation is handled here. The member is rebuilt from the ids stored
        // in removeMember, and nothing happens if the arguments are missing or the parcel holds
        // another type.
        if ("remove_member_dlg".equals(dlg.getTag())) {
            Bundle args = dlg.getArguments();
            if (args!= null) {
                Object entity = Parcels.unwrap(args.getParcelable("entity"));
                if (entity instanceof BinderMemberVO) {
                    Member member = ((BinderMemberVO) entity).toBinderMember();
                    if(presenter != null) {
                        presenter.removeMember(member);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            UserBinderVO userBinderVO = Parcels.unwrap(args.getParcelable("UserBinderVO"));
            userBinder = userBinderVO.toUserBinder();
        }

        // The presenter is created and subscribed before any view exists, and the adapter uses the
        // same binder.
        presenter = new MembersPresenterImpl();
        presenter.initialize(userBinder);
        adapter = new MemberListAdapter(getContext(), userBinder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_conversation_setting_members, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the interactor subscription that initialize set up in onCreate.
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view is detached here, but the presenter lives on until onDestroy, so callbacks that
        // arrive in between find a null view and skip UI work.
        presenter.detachView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible makes the presenter sort members and refresh presence; hiding does
        // nothing there.
        presenter.setVisible(!hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getHostActivity() != null) {
                getHostActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        presenter.setVisible(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.conversation_members_toolbar);
        toolbar.setTitle("");
        if (getHostActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getHostActivity();
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is enabled only when an action bar exists, which lets the home
                // item handled in onOptionsItemSelected appear.
                setHasOptionsMenu(true);
            }
        }

        RecyclerView memberList = (RecyclerView) view.findViewById(R.id.conversation_members);
        memberList.setLayoutManager(new LinearLayoutManager(getContext()));
        memberList.setAdapter(adapter);
        adapter.setClickListener(new MemberListAdapter.MemberClickListener() {

            @Override
            public void onMemberLongClick(View view, final Member member) {
                FragmentActivity activity = getHostActivity();
                if (activity == null) {
                    return;
                }
                final PopupMenu popup = new PopupMenu(activity, view);
                // readOnly is passed as false, so only the binder and member rules decide the
                // items. An empty menu means no action applies, and no popup is shown.
                MemberMenus.populateMenu(popup, member, userBinder, presenter.getBinderObject(), presenter.isMemberVisible(), false);
                if (popup.getMenu().size() == 0) {
                    return;
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == MemberMenus.POPUP_MENU_ID_MAKE_OWNER) {
                            makeOwner(member);
                        }

                        if (item.getItemId() == MemberMenus.POPUP_MENU_ID_REMOVE) {
                            removeMember(member);
                        }
                        return false;
                    }
                });
                popup.show();
            }

            @Override
            public void onMemberClick(Member member) {
                // A profile opens only for enabled, non-guest members, and only while the profile
                // page feature is on.
                if (member.isDisabled() || member.isGuest() || !FeatureConfig.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
                    return;
                }

                FragmentActivity activity = getHostActivity();
                if (activity == null) {
                    return;
                }

                Intent intent = ProfileDetailsActivity.createChatAndEditHiddenIntent(activity, member, true, true);
                startActivity(intent);
            }
        });

        FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.conversation_members_add);
        if (presenter.canAddMember()) {
            addButton.show();
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A client add listener receives the board id; otherwise the host callback
                    // receives the current list. With neither set, nothing happens.
                    ActionListener<String> callback = MeetSdk.getClient().getAddMemberListener();
                    if (callback != null && userBinder != null) {
                        Log.i("ConversationSettings", "callback to third-party for adding chat member");
                        callback.onAction(null, userBinder.getBoardId());
                    } else if (MembersFragment.this.callback != null) {
                        MembersFragment.this.callback.onMembersChanged(members);
                    }
                }
            });
        } else {
            addButton.hide();
        }

        // The invited members from newInstance are shown before the presenter attaches, so the
        // list is filled without waiting for the first load.
        List<Member> inviteList = new ArrayList<>();
        if (getArguments().containsKey("extra_invited_members")) {
            List<BinderMemberVO> list = Parcels.unwrap(super.getArguments().getParcelable("extra_invited_members"));
            for (BinderMemberVO binderMemberVO : list) {
                inviteList.add(binderMemberVO.toBinderMember());
            }
        }

        showBinderMembers(inviteList);
        // Attaching comes last, so every presenter update from here on replaces the initial list.
        presenter.attachView(MembersFragment.this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility flag is passed straight through, and true triggers a presence refresh.
        presenter.setVisible(isVisibleToUser);
    }
}
