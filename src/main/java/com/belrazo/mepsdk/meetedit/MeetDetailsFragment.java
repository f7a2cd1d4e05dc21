/*
 * Shows the details of one meeting, held as a UserBinder in the inherited flow field, and turns
 * taps on the details adapter into presenter calls, confirm dialogs, clipboard copies or
 * navigation. The meeting comes in through the newInstance arguments and is unwrapped in onCreate.
 * onViewCreated then binds it to the adapter and presenter through setMeetBinder when binderFlow
 * was null at create time. The presenter reports back through the MeetDetailView callbacks, which
 * forward lists and owner data to the adapter or copy invite text. Deletion uses three confirm
 * dialogs told apart by tag, and onClickPositive dispatches on that tag; start and join first
 * defer to an SDK client listener.
 */
package com.belrazo.mepsdk.meetedit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.select.SelectBinderFragment;
import com.belrazo.mepsdk.util.ClipboardUtil;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.MeetDialInNumber;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.core.SessionManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.flow.BaseFlowFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.mepsdk.util.RecurringMeetUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.handler.JoinMeetHandler;
import com.belrazo.mepsdk.handler.StartMeetHandler;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MeetDetailsFragment extends BaseFlowFragment<MeetDetailPresenter, UserBinder, MeetDetailsAdapter> implements
        MeetDetailView, MeetDetailsAdapter.MeetDetailsListener {
    public static final String TAG = MeetDetailsFragment.class.getSimpleName();

    private MeetDetailsAdapter adapter;

    /**
     * Set by a long click and cleared by onBuildContextMenu, so each long press opens the Copy to
     * menu at most once.
     */
    private boolean contextMenuEnabled = false;
    /**
     * Record of the last long-pressed item, handed to removeMember or to the select-binder screen.
     */
    private String recordId = null;
    /**
     * True when binderFlow was null in onCreate; onViewCreated then binds flow itself.
     */
    private boolean needsInitialBind = false;
    /**
     * Read from "arg_handler". When true, start and join run a handler in place; when false they
     * return a result to the calling activity and finish it.
     */
    private boolean isHandlerMode = false;

    /**
     * Created only when getView builds the recurring delete dialog. Until then getRecurringScope
     * falls back to 10.
     */
    private RecurringScopeAdapter recurringDialogAdapter;

    /**
     * Set in newInstance through setActionListener and kept only in memory, not in the arguments.
     * The join paths check it for null before use.
     */
    private ActionListener actionListener;

    /**
     * Builds a custom toast whose message width is the screen width less 48 dp. For example, a
     * 1080 px screen where 48 dp is 144 px gives a 936 px wide message.
     */
    @Override
    public void onMeetChanged() {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        View view = inflater.inflate(R.layout.item_customize_toast, null);
        TextView tvTextToast = (TextView) view.findViewById(R.id.tv_message);
        ViewGroup.LayoutParams params = tvTextToast.getLayoutParams();
        params.width = (int) UiUtils.getScreenSize(getHostActivity()).width - UiUtils.dpToPx(getHostActivity(), 48.0F);
        tvTextToast.setText(getString(R.string.Meeting_successfully_deleted));
        UiUtils.showCustomToast(getHostActivity(), view);
    }

    /**
     * Null or empty text is ignored, so the clipboard is left unchanged.
     */
    private void copyText(String text) {
        if (!TextUtils.isEmpty(text)) {
            ClipboardUtil.copyToClipboard(getContext(), text);
        }
    }

    /**
     * Picks the presenter action from the tag the dialog was shown with: "delete_confirm_dlg"
     * deletes, the recurring tag passes the chosen scope, and the expired-recurring tag calls
     * updateMeet. super runs for every tag, including ones not listed here.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        String tag = dialog.getTag();
        if ("delete_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.onOptionSelected(getRecurringScope());
            }
        } else if ("delete_expired_recurring_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.updateMeet();
            }
        }
        super.onClickPositive(dialog);
    }

    /**
     * Shows the same message as showDeleteDialog but under its own tag, so confirming it calls
     * updateMeet instead of deleteMeet.
     */
    private void showDeleteExpiredDialog() {
        CommonDialog.DialogBuilder dlgBuilder = new CommonDialog.DialogBuilder(getHostActivity());
        dlgBuilder.setMessage(AppResources.getString(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        dlgBuilder.setPositiveButton(R.string.Delete, this, AppResources.getColor(R.color.mxRed));
        dlgBuilder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(dlgBuilder.build(), "delete_expired_recurring_confirm_dlg");
    }

    private void showDeleteDialog() {
        CommonDialog.DialogBuilder dlgBuilder = new CommonDialog.DialogBuilder(getHostActivity());
        dlgBuilder.setMessage(AppResources.getString(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        dlgBuilder.setPositiveButton(R.string.Delete, this, AppResources.getColor(R.color.mxRed));
        dlgBuilder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(dlgBuilder.build(), "delete_confirm_dlg");
    }

    /**
     * The body comes from getView through setViewProvider(this). Confirm stays disabled until a
     * scope row is picked.
     */
    private void showDeleteRecurringDialog() {
        CommonDialog.DialogBuilder dlgBuilder = new CommonDialog.DialogBuilder(getHostActivity());
        dlgBuilder.setTitle(AppResources.getString(R.string.Delete_recurring_meeting));
        dlgBuilder.setViewProvider(this);
        dlgBuilder.setPositiveButton(R.string.Confirm, this);
        dlgBuilder.setNegativeButton(R.string.Cancel, this);
        dlgBuilder.setPositiveButtonEnabled(false);
        super.showDialog(dlgBuilder.build(), "delete_recurring_meet_confirm_dlg");
    }

    /**
     * Recurring meets that have not ended get the expired dialog if RecurringMeetUtils reports
     * them expired, and the scope dialog otherwise. Non-recurring or ended meets, or a null flow,
     * get the plain delete dialog.
     */
    public void onDeleteClick() {
        if (flow != null && flow.isRecurringMeet() && !flow.isMeetEnded()) {
            if (RecurringMeetUtils.isExpired(flow)) {
                showDeleteExpiredDialog();
            } else {
                showDeleteRecurringDialog();
            }
        } else {
            showDeleteDialog();
        }
    }

    /**
     * isJoin chooses between the "unable to join" and "unable to start" messages.
     */
    private void showUnableToMeetDialog(boolean isJoin) {
        MXAlertDialog.showAlert(AppResources.getAppContext(), AppResources.getString(isJoin ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet), null);
    }

    /**
     * Gives a view only for the recurring delete tag and null for every other dialog. The list
     * always has "This meeting" first and "All meetings" last. "This and following" is left out
     * when the meet is the upcoming occurrence, so the list holds 2 or 3 rows.
     */
    @Override
    public View getView(CommonDialog dialog) {
        if ("delete_recurring_meet_confirm_dlg".equals(dialog.getTag())) {
            // A final copy so the anonymous listener below can enable the dialog's Confirm button.
            final CommonDialog localDialog = dialog;
            View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_with_recycler_view, null);
            ArrayList<String> list = new ArrayList<>();
            list.add(getString(R.string.This_meeting));
            if (!RecurringMeetUtils.isUpcomingOccurrence(flow)) {
                list.add(getString(R.string.This_and_following_meetings));
            }
            list.add(getString(R.string.All_meetings));

            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
            recurringDialogAdapter = new RecurringScopeAdapter();
            recurringDialogAdapter.setItems(list);
            recurringDialogAdapter.setOnScopeSelectedListener(
                    new RecurringScopeAdapter.OnScopeSelectedListener() {
                        @Override
                        public void onScopeSelected() {
                            localDialog.setPositiveButtonEnabled(true);
                        }
                    }
            );
            recyclerView.setAdapter(recurringDialogAdapter);

            return view;
        }
        return null;
    }

    /**
     * Maps the selected label back to a number by comparing it with the same string resources used
     * to build the list. For example, "All meetings" gives 30 and "This and following meetings"
     * gives 20. No adapter or no match keeps the default 10.
     */
    private int getRecurringScope() {
        int scope = 10;
        if (recurringDialogAdapter != null) {
            String selectedScope = recurringDialogAdapter.getSelectedItem();
            if (TextUtils.equals(selectedScope, getString(R.string.This_meeting))) {
                scope = 10;
            } else if (TextUtils.equals(selectedScope,
                    getString(R.string.This_and_following_meetings))) {
                scope = 20;
            } else if (TextUtils.equals(selectedScope, getString(R.string.All_meetings))) {
                scope = 30;
            }
        }
        return scope;
    }

    /**
     * The order is: adapter bindFlow, presenter setMeet, clear the feed, then load members. binder
     * must be non-null when the adapter exists, because its inner board is read for the member
     * list.
     */
    public void setMeetBinder(UserBinder binder) {
        flow = binder;
        if (adapter != null) {
            adapter.bindFlow(flow);
        }

        if (presenter != null) {
            presenter.setMeet(flow);
        }
        if (feedAdapter != null) {
            feedAdapter.setData(null);
            feedAdapter.notifyDataSetChanged();
        }

        if (adapter != null) {
            adapter.setMembers(flow.getInnerBoard().getMembers());
        }
    }

    @Override
    public void resetContent() {
        // Assumes feedAdapter is set. Only the first feed item is refreshed, in place: the header
        // is one fixed view, so no second holder may be made for a change animation.
        feedAdapter.notifyItemChanged(0, Boolean.TRUE);
    }

    /**
     * Copies flow into a parcelable UserBinderVO under "UserBinderVO" and opens MeetEditFragment
     * in a stack activity.
     */
    private void openEditMeet() {
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(flow);
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", org.parceler.Parcels.wrap(userBinderVO));
        UiUtils.showFragment(getHostActivity(), MXStackActivity.class, MeetEditFragment.class.getName(), args,
                MeetEditFragment.TAG);
    }

    /**
     * The binder is copied into a UserBinderVO so it can go into the arguments bundle under
     * "arg_meet_from_calendar"; onCreate turns it back into flow. The listener is set on the
     * instance directly.
     */
    public static Fragment newInstance(UserBinder binder, ActionListener listener, boolean isHandler) {
        MeetDetailsFragment fragment = new MeetDetailsFragment();
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        args.putBoolean("arg_handler", isHandler);
        args.putParcelable("arg_meet_from_calendar", org.parceler.Parcels.wrap(userBinderVO));
        fragment.setArguments(args);
        fragment.setActionListener(listener);
        return fragment;
    }

    /**
     * Prefers binderFlow's id, then flow's id, and returns "" when both are null.
     */
    @Override
    protected String getBinderId() {
        return binderFlow != null ? binderFlow.getBinderId() : (flow != null ? flow.getBinderId() : "");
    }

    @Override
    public void showFileProgress() {
        // Skipped once the fragment is detached, so no progress UI is shown for a host it has
        // left.
        if (!super.isDetached()) {
            ProgressHelper.show(getHostActivity(), AppResources.getString(R.string.Copying), false);
        }
    }

    @Override
    public void onFilesCopied() {
        UiUtils.showToast(AppResources.getAppContext(), R.string.Copied_Successfully);
    }

    /**
     * Called with the dial-in numbers found by the presenter. It copies invite text only when flow
     * is a meet. The first number marked default is used; a null list or no default means no
     * dial-in.
     */
    @Override
    public void showSearchResults(List<MeetDialInNumber> list) {
        if (flow != null && flow.isMeet()) {
            String mmtUrl = flow.getMeetUrl();
            String result = "";

            MeetDialInNumber dialin = null;
            if (list != null) {
                for (MeetDialInNumber number : list) {
                    if (number.isDefault()) {
                        dialin = number;
                        break;
                    }
                }
            }
            boolean hasPasswrod = false;
            // A password counts only when the meet is protected and the password is non-empty.
            if (flow != null && flow.isPasswordProtected() && !TextUtils.isEmpty(flow.getPassword())) {
                hasPasswrod = true;
            }
            // There are four texts. Dial-in with password fills link, password, session key,
            // "location number" and the organization's dial-in URL. Password only fills password,
            // then link. Dial-in only fills link, session key, number and URL. With neither, the
            // bare meet URL is copied.
            if (dialin != null && hasPasswrod) {
                result = String.format(AppResources.getString(R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_Password_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers_x),
                        flow.getMeetUrl(), flow.getPassword(), flow.getMeetSessionKey(), dialin.getLocation() + " " +
                                dialin.getNumber(), SessionManager.getInstance().getGroupManager().getOrganization().getDialInNumbersUrl());
            } else if (dialin == null && hasPasswrod) {
                result = String.format(AppResources.getString(R.string.I_would_like_to_share_a_meeting_link_with_you),
                        flow.getPassword(), flow.getMeetUrl());
            } else if (dialin != null && !hasPasswrod) {
                result = String.format(AppResources.getString(R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers),
                        flow.getMeetUrl(), flow.getMeetSessionKey(), dialin.getLocation() + " " +
                                dialin.getNumber(), SessionManager.getInstance().getGroupManager().getOrganization().getDialInNumbersUrl());
            } else {
                result = mmtUrl;
            }
            copyText(result);
        }
    }

    @Override
    public void setOwner(Member p) {
        if (adapter != null) {
            adapter.setOwner(p);
        }
    }

    @Override
    public void onEditRequested() {
        if (presenter != null) {
            presenter.requestEditMeet(flow);
        }
    }

    @Override
    public void showBinderMembers(List<Attachment2> list, boolean isShared) {
        if (adapter != null) {
            adapter.setFiles(list, isShared);
        }
    }

    @Override
    public void showMemberList(List<Member> userList) {
        if (adapter != null) {
            adapter.setMembers(userList);
        }
    }

    /**
     * Error code 110 shows the page-limit toast; every other code shows the generic forward
     * failure.
     */
    @Override
    public void showFileError(int errorCode, String flowId) {
        if (errorCode == 110) {
            com.belrazo.binder.ui.util.UiUtils.showToast(AppResources.getAppContext(),
                    R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
        } else {
            com.belrazo.binder.ui.util.UiUtils.showToast(AppResources.getAppContext(),
                    R.string.Failed_to_forward);
        }
    }

    /**
     * The view tag holds ready-made text to copy. When it is empty, the presenter searches dial-in
     * numbers for the meet's session key, and showSearchResults copies the composed invite later.
     */
    @Override
    public void onCopyClick(View view) {
        if (!TextUtils.isEmpty((String) view.getTag())) {
            copyText((String) view.getTag());
        } else {
            if (presenter != null) {
                presenter.searchMeetings(flow.getMeetSessionKey());
            }
        }
    }

    @Override
    protected void onBuildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adds group 11, item 2, which onContextItemSelected matches to open the copy-to binder
        // picker.
        if (contextMenuEnabled) {
            contextMenuEnabled = false;
            menu.add(11, 2, 0, R.string.Copy_to);
        }
    }

    /**
     * Acts only when the SDK is linked and the current user is a member of either the meet's board
     * or the binder. In any other case the tap does nothing. The copy screen is started for a
     * result with REQUEST_COPY_TO.
     */
    @Override
    public void onCopyToClick() {
        boolean isCurrentMemberInFlow = false;
        boolean isCurrentMemberInBinder = false;
        if (com.belrazo.mepsdk.MeetSdk.isLinked() && flow != null) {
            List<Member> members = flow.getInnerBoard().getMembers();
            for (Member member : members) {
                if (member.getUserId().equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    isCurrentMemberInFlow = true;
                    break;
                }
            }
        }
        if (com.belrazo.mepsdk.MeetSdk.isLinked() && binder != null) {
            List<Member> members = binder.getMembers();
            for (Member member : members) {
                if (member.getUserId().equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    isCurrentMemberInBinder = true;
                    break;
                }
            }
        }
        if (isCurrentMemberInFlow || isCurrentMemberInBinder) {
            Bundle data = new Bundle();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(flow);
            data.putParcelable("UserBinderVO", org.parceler.Parcels.wrap(userBinderVO));
            UiUtils.startActivityForResult(getHostActivity(), CopyBinderActivity.class, data, true,
                    CopyBinderActivity.REQUEST_COPY_TO);
        }
    }

    @Override
    public void onItemLongClick(View v, String recordId) {
        contextMenuEnabled = true;
        this.recordId = recordId;
    }

    /**
     * Handles only group 11. Item 2 forwards the original "arg_meet_from_calendar" parcel as
     * "UserBinderVO", together with recordId and folder-only options, to SelectBinderFragment.
     * super runs for every item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 11) {
            switch (item.getItemId()) {
                case 1: {
                    if (presenter != null) {
                        presenter.removeMember(recordId);
                    }
                    break;
                }
                case 2: {
                    Bundle args = new Bundle();
                    args.putInt("action_id", 107);
                    args.putBoolean("only_show_folders", true);
                    args.putBoolean("show_current_binder", false);
                    args.putString("action_type", "action_copy");
                    args.putParcelable("UserBinderVO", super.getArguments().getParcelable("arg_meet_from_calendar"));
                    args.putString("record_id", recordId);
                    UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8),
                            SelectBinderFragment.class.getName(),
                            args,
                            "select_binder_fragment");
                    break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // needsInitialBind is decided before flow is restored from the arguments. The arguments
        // bundle must exist, as it does when the fragment is built through newInstance.
        super.onCreate(savedInstanceState);
        if (binderFlow == null) {
            needsInitialBind = true;
        }
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            // Rebuilds flow from the VO stored by newInstance. From here on, flow is a fresh copy
            // and not the caller's binder object.
            UserBinderVO userBinderVO = org.parceler.Parcels.unwrap(super.getArguments().getParcelable("arg_meet_from_calendar"));
            flow = userBinderVO.toUserBinder();
        }
        if (super.getArguments().containsKey("arg_handler")) {
            isHandlerMode = getArguments().getBoolean("arg_handler");
        }
    }

    @Override
    public void onMemberRemoved(String emailOrGroupId) {
        ProgressHelper.hide();
        UiUtils.showAlertDialog(AppResources.getAppContext(), null, emailOrGroupId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Comment input is always turned off here. The deferred bind runs after the base view setup
     * and only when flow was restored from the arguments.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (inputController != null) {
            inputController.setInputEnabled(false);
        }
        if (needsInitialBind && flow != null) {
            setMeetBinder(flow);
        }
    }

    @Override
    protected void updateInputBoxVisibility() {
        // The meet comment box is shown only when the enable_comment_on_meet feature flag is on;
        // otherwise it is hidden outright.
        if (com.belrazo.binder.core.config.FeatureConfig.getInstance().isEnabled(R.bool.enable_comment_on_meet)) {
            super.updateInputBoxVisibility();
        } else {
            if (inputBox != null) {
                inputBox.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void bindActionViews(View view) {
        // The base binds its action views first; then the bookmark button is hidden for meets.
        super.bindActionViews(view);

        if (bookmarkButton != null) {
            bookmarkButton.setVisibility(View.GONE);
        }
    }

    /**
     * A client edit listener registered with the SDK takes priority and receives the meet wrapped
     * in MeetImpl. Only without one does the built-in edit screen open.
     */
    @Override
    public void onEditMeetClick() {
        ActionListener<Meet> listener = com.belrazo.mepsdk.MeetSdk.getClient().getOnEditMeetListener();
        if (listener != null) {
            Log.i(TAG, "Click edit button: notify callback");
            listener.onAction(null, new MeetImpl(flow));
        } else {
            openEditMeet();
        }
    }

    /**
     * A registered client join listener also receives the start tap, and nothing else runs.
     * Otherwise any live meet blocks the start.
     */
    @Override
    public void onStartMeetClick() {
        ActionListener<Meet> listener = com.belrazo.mepsdk.MeetSdk.getClient().getOnJoinMeetListener();
        if (listener != null) {
            Log.i(TAG, "Click start button: notify callback");
            listener.onAction(null, new MeetImpl(flow));
            return;
        }
        if (LiveMeetManager.isMeetInProgress()) {
            showUnableToMeetDialog(false);
            return;
        }
        // Handler mode starts the meet in place. In the other mode, the calling activity gets
        // RESULT_OK with the meet VO and "join_meer_flag" false, and the presenter is cleaned up
        // before finish.
        if (isHandlerMode) {
            StartMeetHandler handler = new StartMeetHandler(getHostActivity(), flow);
            handler.start();
        } else {
            Intent intent = new Intent();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(flow);

            Bundle args = new Bundle();
            args.putParcelable("arg_meet_from_calendar", org.parceler.Parcels.wrap(userBinderVO));

            intent.putExtra("join_meer_flag", false);
            intent.putExtras(args);
            if (presenter != null) {
                presenter.cleanup();
            }
            getHostActivity().setResult(Activity.RESULT_OK, intent);
            getHostActivity().finish();
        }
    }

    /**
     * The invitee is the board owner, by email when it has one and by user id otherwise. With no
     * owner, an empty InviteesVO is still passed to the presenter.
     */
    @Override
    public void onInviteClick() {
        InviteesVO inviteesVO = new InviteesVO();
        Member user = flow.getInnerBoard().getOwner();
        if (user != null) {
            if (!TextUtils.isEmpty(user.getEmail())) {
                List<String> invitees = new ArrayList<>();
                invitees.add(user.getEmail());
                inviteesVO.setEmails(invitees);
            } else {
                List<String> invitees = new ArrayList<>();
                invitees.add(user.getUserId());
                inviteesVO.setUserIds(invitees);
            }
        }
        if (presenter != null) {
            presenter.addInvitees(flow, inviteesVO);
        }
    }

    /**
     * Inflates the details header and keeps the adapter in a field, because the view callbacks
     * above talk to it directly. The fragment fills both listener roles.
     */
    @Override
    protected MeetDetailsAdapter createFlowView() {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        View view = inflater.inflate(R.layout.layout_meet_details, null, false);
        adapter = new MeetDetailsAdapter(getContext(), view, this, this);
        return adapter;
    }

    @Override
    protected MeetDetailPresenter createController() {
        return new MeetDetailPresenter();
    }

    /**
     * Sets the title on the base action bar and also on the host's support action bar when the
     * host is an AppCompatActivity.
     */
    @Override
    protected void onAfterActionBar() {
        if (actionBar != null) {
            actionBar.setTitle(R.string.Meeting_Details);
        }
        if (getHostActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getHostActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.Meeting_Details);
            }
        }
    }

    /**
     * A client join listener takes priority. A live meet with another session key blocks the join;
     * the same live meet is allowed through.
     */
    @Override
    public void onJoinMeetClick() {
        ActionListener<Meet> listener = com.belrazo.mepsdk.MeetSdk.getClient().getOnJoinMeetListener();
        if (listener != null) {
            Log.i(TAG, "Click join button: notify callback");
            listener.onAction(null, new MeetImpl(flow));
            return;
        }
        if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.isMeetOfBinder(flow.getMeetSessionKey())) {
            showUnableToMeetDialog(true);
            return;
        }
        // In handler mode, an unlinked SDK hands flow to actionListener. When linked, a non-member
        // who is not a standard user, or any non-member of a password-protected meet, is also
        // passed to actionListener. A standard-user non-member of an open meet joins directly.
        if (isHandlerMode) {
            if (!com.belrazo.mepsdk.MeetSdk.isLinked()) {
                if (actionListener != null) {
                    actionListener.onAction(null, flow);
                }
                return;
            }
            // join through the handler if myself is one of the meet members
            boolean foundMe = false;
            for (Member m : flow.getInnerBoard().getMembers()) {
                if (m.isMyself()) {
                    foundMe = true;
                    break;
                }
            }
            if (foundMe) {
                JoinMeetHandler handler = new JoinMeetHandler(getHostActivity(), flow);
                handler.join();
            } else {
                if (!MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser() || flow.isPasswordProtected()) {
                    if (actionListener != null) {
                        actionListener.onAction(null, flow);
                    }
                } else {
                    JoinMeetHandler handler = new JoinMeetHandler(getHostActivity(), flow);
                    handler.join();
                }
            }
        } else {
            // Joining the meet that is already live brings the floating meet to full screen and
            // closes this screen instead of starting a new join.
            if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.isMeetOfBinder(flow.getMeetSessionKey())) {
                FloatingMeetManager.getInstance().switchToFullScreen();
                if (presenter != null) {
                    presenter.cleanup();
                }
                getHostActivity().finish();
                return;
            }
            // Returns the meet VO with "join_meer_flag" true, and the presenter is cleaned up
            // before the host finishes.
            Intent intent = new Intent();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(flow);

            Bundle args = new Bundle();
            args.putParcelable("arg_meet_from_calendar", org.parceler.Parcels.wrap(userBinderVO));

            intent.putExtra("join_meer_flag", true);
            intent.putExtras(args);
            if (presenter != null) {
                presenter.cleanup();
            }
            getHostActivity().setResult(Activity.RESULT_OK, intent);
            getHostActivity().finish();
        }
    }

    @Override
    public void onRecordingClick(View v, Attachment2 recording) {
        playMeetRecording(recording);
    }

    /**
     * A null recording or a null URL is only logged; otherwise the URL is passed to the media
     * player helper.
     */
    private void playMeetRecording(final Attachment2 recording) {
        if (recording == null) {
            Log.e(TAG, "PLAY_MEET_RECORDING, recording is null");
            return;
        }

        String uri = recording.getUrl();
        if (uri != null) {
            UiUtils.playMedia(getHostActivity(), uri);
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
        }
    }

    /**
     * A meet passed in the arguments is always allowed; otherwise the base check decides.
     */
    @Override
    protected boolean isAllowed() {
        if (super.getArguments().containsKey("arg_meet_from_calendar")) {
            return true;
        } else {
            return super.isAllowed();
        }
    }

    @Override
    public void onMemberOperationFailed() {
        // Hides the progress shown for the member operation before showing the toast.
        ProgressHelper.hide();
        UiUtils.showToast(AppResources.getAppContext(),
                R.string.Public_share_link_is_not_ready_yet_please_try_later);
    }

    public void showMeetInProgress() {
        UiUtils.showMessage(getHostActivity(), getString(R.string.Meet_In_Progress));
    }

    /**
     * Meets not yet started, or already ended, go to the delete flow. A started meet that has not
     * ended only shows the in-progress message, so a live meet cannot be deleted from here.
     */
    @Override
    public void onMeetActionClick() {
        if (!flow.isMeetStarted() || flow.isMeetEnded()) {
            onDeleteClick();
        } else {
            showMeetInProgress();
        }
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }
}
