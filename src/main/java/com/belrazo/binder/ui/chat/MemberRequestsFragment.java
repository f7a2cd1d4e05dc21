/*
 * Shows a binder's member invite and remove requests and lets the user approve or deny them one at
 * a time, or approve or deny all pending ones at once. onCreate unwraps the UserBinderVO argument,
 * initializes the presenter and derives the binder name that every row uses. onViewCreated builds
 * the adapter and only then attaches to the presenter, whose load calls back into setListItems.
 * Each row's buttons carry their FeedItem in the view tag. A tap goes from the row holder through
 * approveRequest or denyRequest to the presenter. The overflow menu gathers every pending row from
 * the adapter for the bulk actions.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.branding.widget.BrandingMaterialButton;
import com.belrazo.binder.ui.common.ItemAdapter;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.ChatItemUtils;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class MemberRequestsFragment extends BaseFragment2<MemberRequestsPresenter>
        implements MemberRequestsView, ActionBarHost, View.OnClickListener {

    /**
     * Bound in onViewCreated to the layout's android.R.id.list view.
     */
    private ListView listView;
    /**
     * Stays null until onViewCreated; every method that uses it checks for null, so presenter
     * calls made earlier are ignored.
     */
    private MemberRequestsAdapter adapter;
    /**
     * Computed once in onCreate and used as a format argument in every row's text; it is never
     * null after onCreate.
     */
    private String binderName;

    /**
     * Title, a Back text button on the left and a "more" image on the right; onClick tells the two
     * buttons apart by the ids btn_left_text and btn_right_image.
     */
    @Override
    public ActionBarCallback getActionBarCallback(boolean multiPane) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.FR_Member_Requests);
                actionBar.setLeftText(R.string.Back);
                actionBar.setRightImage(R.drawable.button_more);
            }
        };
    }

    @Override
    public void close() {
        // Hides the soft keyboard before finishing the activity, so it does not stay on screen
        // during the transition.
        UiUtils.hideKeyboard(getHostActivity());
        getActivity().finish();
    }

    @Override
    public void refreshList(List<FeedItem> feedItems) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void addRequests(List<FeedItem> feedItems) {
        if (adapter != null) {
            adapter.addAll(feedItems);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            close();
        } else if (id == R.id.btn_right_image) {
            showOverflowMenu(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created before the arguments are read, so it exists even when there is
        // no UserBinderVO. In that case initialize is skipped and getBinder returns null.
        presenter = new MemberRequestsPresenterImpl();
        UserBinderVO userBinderVO = null;
        if (getArguments() != null) {
            userBinderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        }
        if (userBinderVO != null) {
            presenter.initialize(userBinderVO);
        }
        binderName = BinderUtils.getBinderName(presenter.getBinder());
        // Falls back to an empty string so the row texts never get a null binder name.
        if (binderName == null) {
            binderName = "";
        }
    }

    @Override
    public void onDestroy() {
        // Detaching first clears the presenter's view reference, so callbacks that arrive during
        // or after cleanup find a null view and stop.
        presenter.detachView();
        presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_member_requests, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(android.R.id.list);

        // The adapter must exist before attachView, because attaching starts the load and
        // setListItems does nothing while the adapter is null.
        adapter = new MemberRequestsAdapter(getContext());
        listView.setAdapter(adapter);

        presenter.attachView(this);
    }

    @Override
    public void setListItems(List<FeedItem> items) {
        // A null list is ignored. Items are added to whatever the adapter already holds.
        if (adapter != null && items != null) {
            // Notification is switched off for the loop and a single notifyDataSetChanged follows,
            // so the list redraws once instead of once per added item.
            adapter.setNotifyOnChange(false);
            for (FeedItem item : items) {
                // 10: pending request
                if (item.getStatus() == 10) {
                    adapter.add(item);
                }
            }
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row adapter for the request list; each row pairs a text line with approve and deny buttons.
     */
    private class MemberRequestsAdapter extends ItemAdapter<FeedItem> {
        public MemberRequestsAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int type) {
            View view;
            RequestViewHolder viewHolder = new RequestViewHolder();

            view = LayoutInflater.from(context).inflate(R.layout.item_member_requests, null);
            viewHolder.titleText = (TextView) view.findViewById(R.id.tv_content);
            viewHolder.approveButton = (BrandingMaterialButton) view.findViewById(R.id.btn_approve);
            viewHolder.denyButton = (Button) view.findViewById(R.id.btn_deny);

            view.setTag(viewHolder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            FeedItem item = super.getItem(position);
            RequestViewHolder holder = (RequestViewHolder) view.getTag();
            holder.bind(item);
        }

        /**
         * One holder per row serves as the click listener for both of its buttons. The FeedItem
         * travels in each button's tag, so a click reports the item the row was last bound to.
         */
        private class RequestViewHolder implements View.OnClickListener {
            TextView titleText;
            BrandingMaterialButton approveButton;
            Button denyButton;

            void bind(FeedItem feedItem) {
                // A null item leaves the row exactly as it was last bound.
                if (feedItem == null) {
                    return;
                }

                String ownerName = ChatItemUtils.getDisplayName(feedItem);
                // Recipient names are joined with commas; for example ["A", "B"] becomes "A, B".
                String memberName = StringUtils.join(ChatItemUtils.getRecipientNames(feedItem), ", ");
                String approverName = null;
                // The approver is taken from the owner delegate and becomes an empty string when
                // there is none. Only the approved and rejected texts use it.
                Member memberDelegate = feedItem.getOwnerDelegate();
                if (memberDelegate != null) {
                    approverName = ShareUtils.getDisplayName(memberDelegate);
                }
                approverName = StringUtils.isEmpty(approverName) ? "" : approverName;

                // Feed type 1100: invite request, 1110: remove request.
                // Status 10: pending, 20: approved, 30: rejected.
                switch (feedItem.getFeedType()) {
                    case 1100:
                        // Only pending rows show the buttons and attach the listener; approved and
                        // rejected rows hide both buttons.
                        switch (feedItem.getStatus()) {
                            case 20:
                                titleText.setText(AppResources.getString(R.string.FR_invite_approved, ownerName, memberName, binderName, approverName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            case 10:
                                titleText.setText(AppResources.getString(R.string.FR_invite_approve_request, ownerName, memberName, binderName));
                                approveButton.setVisibility(View.VISIBLE);
                                approveButton.setTag(feedItem);
                                approveButton.setOnClickListener(this);
                                denyButton.setVisibility(View.VISIBLE);
                                denyButton.setTag(feedItem);
                                denyButton.setOnClickListener(this);
                                break;
                            case 30:
                                titleText.setText(AppResources.getString(R.string.FR_invite_rejected, ownerName, memberName, binderName, approverName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                        }
                        break;
                    case 1110:
                        // Same layout as the invite case, but with the remove-request texts.
                        switch (feedItem.getStatus()) {
                            case 20:
                                titleText.setText(AppResources.getString(R.string.FR_remove_approved, ownerName, memberName, binderName, approverName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                            case 10:
                                titleText.setText(AppResources.getString(R.string.FR_Msg_remove_approval, ownerName, memberName, binderName));
                                approveButton.setVisibility(View.VISIBLE);
                                approveButton.setTag(feedItem);
                                approveButton.setOnClickListener(this);
                                denyButton.setVisibility(View.VISIBLE);
                                denyButton.setTag(feedItem);
                                denyButton.setOnClickListener(this);
                                break;
                            case 30:
                                titleText.setText(AppResources.getString(R.string.FR_remove_rejected, ownerName, memberName, binderName, approverName));
                                approveButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                        }
                }
            }

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_approve) {
                    FeedItem approveItem = (FeedItem) v.getTag();
                    approveRequest(approveItem);
                } else if (id == R.id.btn_deny) {
                    FeedItem denyItem = (FeedItem) v.getTag();
                    denyRequest(denyItem);
                }
            }
        }
    }

    /**
     * Forwards a single approval; a null presenter makes this a no-op.
     */
    private void approveRequest(FeedItem item) {
        if (presenter != null) {
            presenter.approveInviteRequest(item);
        }
    }

    private void denyRequest(FeedItem item) {
        if (presenter != null) {
            presenter.denyInviteRequest(item);
        }
    }

    /**
     * Collects every adapter row with status 10 and passes them to the presenter in one call. With
     * no adapter or no pending rows, the list is empty and the presenter loops over nothing.
     */
    private void approveAllPending() {
        List<FeedItem> itemList = new ArrayList<>();
        if (adapter != null) {
            FeedItem item;
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                item = adapter.getItem(i);
                if (item != null && item.getStatus() == 10) {
                    itemList.add(item);
                }
            }
        }
        if (presenter != null) {
            presenter.approveAllRequests(itemList);
        }
    }

    /**
     * Mirrors approveAllPending, but sends the pending rows to be denied.
     */
    private void denyAllPending() {
        List<FeedItem> itemList = new ArrayList<>();
        if (adapter != null) {
            FeedItem item;
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                item = adapter.getItem(i);
                if (item != null && item.getStatus() == 10) {
                    itemList.add(item);
                }
            }
        }
        if (presenter != null) {
            presenter.denyAllRequests(itemList);
        }
    }

    /**
     * A new menu is built for each tap. The menu item ids 0 and 1 that are added below are the
     * values the listener switches on.
     */
    private void showOverflowMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchorView);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        approveAllPending();
                        break;
                    case 1:
                        denyAllPending();
                        break;
                }
                return false;
            }
        });

        // Arguments are group id, item id, order and title; the item id is what onMenuItemClick
        // receives from getItemId.
        popupMenu.getMenu().add(0, 0, 0, R.string.FR_Approve_All);
        popupMenu.getMenu().add(0, 1, 0, R.string.FR_Deny_All);
        popupMenu.show();
    }
}
