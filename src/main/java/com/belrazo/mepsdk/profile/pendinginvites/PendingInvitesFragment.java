/*
 * Shows the signed-in user's pending invites in a searchable list and lets the user resend them,
 * open a chat or edit a contact's name. The presenter pushes sorted binder lists into showInvites,
 * and the adapter reports back through the Listener callbacks and the AdapterListener methods. A
 * resend first goes to presenter.handleResend. If that declines, the row is marked and
 * presenter.resendInvite runs, and its outcome returns through onInviteSent and onSendError, or
 * through onActivityResult when the chat screen was opened instead. The presenter is created in
 * onCreate but attached only at the end of onViewCreated, after the adapter and empty view exist.
 */
package com.belrazo.mepsdk.profile.pendinginvites;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.mepsdk.profile.EditNameFragment;
import com.belrazo.mepsdk.widget.MXNoDataView;

import org.parceler.Parcels;

import java.util.List;

/**
 * Acts as the presenter's view and as the adapter's listener, so both the presenter and the
 * adapter call back into this one object.
 */
public class PendingInvitesFragment extends BaseFragment2<PendingInvitesPresenter> implements PendingInvitesView, PendingInvitesAdapter.AdapterListener {

    private RecyclerView recyclerView;
    private MXNoDataView emptyView;
    private Toolbar toolbar;
    private PendingInvitesAdapter adapter;
    /**
     * True while the search action view is expanded. It decides whether presenter pushes are held
     * back, which empty-state text appears, and how the row backgrounds and the first row's top
     * offset are drawn.
     */
    private boolean searching;
    /**
     * Holds the latest list pushed during a search, and is null when nothing is held. Collapsing
     * the search replays this list through showInvites and then clears it.
     */
    private List<UserBinder> pendingInvites;

    /**
     * Passes the current searching flag along with the query. Before onViewCreated has created the
     * adapter, this does nothing.
     */
    private void filterInvites(String searchText) {
        if (adapter != null) {
            adapter.search(searchText, searching);
        }
    }

    /**
     * Reads the adapter's displayed list rather than the full list, so the result follows the
     * active filter. A null or empty list hides the RecyclerView and shows the empty view, with
     * either the search text or the no-invites text.
     */
    private void updateEmptyState() {
        List<UserBinder> userBinders = adapter.getDisplayBinders();
        if (userBinders == null || userBinders.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if (searching) {
                emptyView.setTitle(AppResources.getString(R.string.No_Matches_Found));
                emptyView.setInfo(AppResources.getString(R.string.There_are_no_results_matching_the_name_you_ve_provided));
            } else {
                emptyView.setTitle(AppResources.getString(R.string.No_Pending_Invites));
                emptyView.setInfo(AppResources.getString(R.string.Pending_conversations_with_clients_will_appear_here));
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires the host to be an AppCompatActivity. The home button shows a close icon, and
     * pressing it finishes the host in onOptionsItemSelected.
     */
    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) (getHostActivity())).setSupportActionBar(toolbar);
            ((AppCompatActivity) (getHostActivity())).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) (getHostActivity())).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }
    }

    /**
     * Puts the row into resend state 1 before the request starts. The presenter's result later
     * moves the row to state 3 on success or state 2 on failure through onInviteSent.
     */
    private void resendItem(UserBinder item) {
        if (adapter != null) {
            adapter.setResendState(item, 1);
        }
        if (presenter != null) {
            presenter.resendInvite(item);
        }
    }

    /**
     * The Dismiss button has no listener, so it only closes the dialog.
     */
    private void showErrorDialog(final UserBinder item, int error) {
        AlertDialog.Builder b = new AlertDialogBuilder(getHostActivity());
        // 3000: no network connection
        if (error == 3000) {
            b.setTitle(R.string.No_Internet_Connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            b.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }
        b.setNegativeButton(R.string.Dismiss, null);
        // Retry calls the presenter directly without going through resendItem. The row therefore
        // keeps state 2, which onInviteSent set just before onSendError, until the new result
        // arrives.
        b.setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.resendInvite(item);
            }
        }).show();
    }

    @Override
    public void showInvites(List<UserBinder> invites) {
        // Presenter pushes that arrive while searching are held until search collapses, so they
        // never replace the filtered list.
        if (searching) {
            pendingInvites = invites;
            return;
        }
        // Replaces the adapter's whole list and rebinds every row.
        adapter.setBinders(invites);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInviteSent(UserBinder item, boolean success) {
        if (adapter != null) {
            // Uses the same mapping as the chat-screen result in onActivityResult: success gives
            // state 3 and failure gives state 2.
            adapter.setResendState(item, success ? 3 : 2);
        }
    }

    @Override
    public void onSendError(int errorCode, UserBinder item) {
        showErrorDialog(item, errorCode);
    }

    @Override
    public void openProfile(Member contact) {
        // Packs the member's object id and item id into a UserObjectVO. It then opens
        // EditNameFragment in a separate activity under request 1002, and a RESULT_OK reply shows
        // a Saved snackbar.
        UserObjectVO userObjectVO = new UserObjectVO();
        userObjectVO.setObjectId(contact.getObjectId());
        userObjectVO.setItemId(contact.getId());
        Bundle bundle = new Bundle();
        bundle.putParcelable("UserObjectVO", Parcels.wrap(userObjectVO));

        UiUtils.startFragmentActivityForResult(getContext(), this, 1002, ActivityRegistry.getActivityClass(8),
                EditNameFragment.class.getName(), bundle, EditNameFragment.class.getSimpleName());
    }

    @Override
    public void setUserInfos(List<Contact> contacts) {
        if (adapter != null) {
            adapter.setContacts(contacts);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // profile edited
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    ChatViewUtils.showSnackbar(super.getView(), R.string.Saved, Toast.LENGTH_SHORT);
                }
                break;
            // invite sent from the chat screen
            case 141: {
                if (resultCode == Activity.RESULT_OK) {
                    // The chat screen returns the binder as a wrapped UserBinderVO and its outcome
                    // in isSuccess. A missing isSuccess counts as a failure, so the row gets state
                    // 2.
                    Bundle bundle = data.getExtras();
                    UserBinder v2HasChatted = ((UserBinderVO) Parcels.unwrap(bundle.getParcelable("UserBinderVO"))).toUserBinder();
                    if (adapter != null && v2HasChatted != null) {
                        adapter.setResendState(v2HasChatted, data.getBooleanExtra("isSuccess", false) ? 3 : 2);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The presenter gets a null TagChangeListener, so refreshView never reports counts here.
        // Only the view receives updates, once attachView has been called in onViewCreated.
        super.onCreate(savedInstanceState);
        // The theme is set on the host in onCreate, before onCreateView inflates the layout.
        getHostActivity().setTheme(R.style.MepMainTheme);
        setHasOptionsMenu(true);
        presenter = new PendingInvitesPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_inbox, menu);
        // The expand and collapse callbacks on this item are the only places where searching
        // changes.
        MenuItem item = menu.findItem(R.id.action_inbox_entry_search);

        SearchView searchView = (SearchView) item.getActionView();
        final View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            // Removes the default underline background of the search field.
            searchPlate.setBackground(null);
        }

        searchView.setQueryHint(getString(R.string.Search));

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // The flag is cleared first so that showInvites applies the held list instead of
                // holding it again. filterInvites("") then restores the unfiltered display in
                // non-search mode.
                searching = false;
                if (pendingInvites != null) {
                    List<UserBinder> invites = pendingInvites;
                    pendingInvites = null;
                    showInvites(invites);
                }
                filterInvites("");
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // The flag is set before filtering so that the adapter receives searching as true
                // together with the empty query.
                searching = true;
                filterInvites("");
                return true;  // Return true to expand action view
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                filterInvites(newText);
                // Returning false lets the SearchView also run its default handling.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterInvites(query);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending_invites, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // setupToolbar needs the toolbar found on the previous line, because it installs that
        // toolbar as the support action bar.
        setupToolbar();
        recyclerView = (RecyclerView) view.findViewById(R.id.pending_conversation_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        final Paint mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        // Only during a search does the row at adapter position 0 get a top gap of dimen_20.
        // onDraw paints a background behind each visible row, chosen by that row's adapter
        // position.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (searching && parent.getChildAdapterPosition(view) == 0) {
                    outRect.set(0, AppResources.getDimensionPixelSize(R.dimen.dimen_20), 0, 0);
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
                // Loops over the visible children only, so childCount is the number of rows on
                // screen, not the number of items.
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);
                    int position = parent.getChildAdapterPosition(child);

                    int top = child.getTop();

                    int left = parent.getPaddingLeft();
                    int bottom = child.getBottom();
                    int right = parent.getWidth();

                    // While searching, position 0 gets the top background, the last item gets the
                    // bottom one and the rest get the normal one. For example, with three items,
                    // positions 0, 1 and 2 get top, normal and bottom. If only one child is
                    // visible, row 0 uses the single-row background instead.
                    if (searching) {
                        if (position == 0) {
                            LayerDrawable layerDrawable = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_bg);
                            if (childCount == 1) {
                                layerDrawable = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_one_bg);
                            }
                            layerDrawable.setBounds(left, top, right, bottom);
                            layerDrawable.draw(c);
                        } else if (position == state.getItemCount() - 1) {
                            LayerDrawable layerDrawable = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_bottom_bg);
                            layerDrawable.setBounds(left, top, right, bottom);
                            layerDrawable.draw(c);
                        } else {
                            LayerDrawable layerDrawable = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_normal_bg);
                            layerDrawable.setBounds(left, top, right, bottom);
                            layerDrawable.draw(c);
                        }
                    } else {
                        // outside search, position 0 gets no background
                        if (position == 1) {
                            LayerDrawable layerDrawable = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_bg);
                            if (childCount == 2) {
                                layerDrawable = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_one_bg);
                            }
                            layerDrawable.setBounds(left, top, right, bottom);
                            layerDrawable.draw(c);
                        } else if (position == state.getItemCount() - 1) {
                            LayerDrawable layerDrawable = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_bottom_bg);
                            layerDrawable.setBounds(left, top, right, bottom);
                            layerDrawable.draw(c);
                        } else if (position != 0) {
                            LayerDrawable layerDrawable = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_normal_bg);
                            layerDrawable.setBounds(left, top, right, bottom);
                            layerDrawable.draw(c);
                        }
                    }
                }
            }
        });
        adapter = new PendingInvitesAdapter();
        adapter.setAdapterListener(this);
        // The adapter reports its list state and resend taps through this listener.
        adapter.setFragmentListener(new Listener() {
            @Override
            public void onListStateChanged(int count, boolean outOfView) {
                // When outOfView is true, visibility is recomputed from the displayed list. With
                // no search active and a count of 0, the empty view also shows. In every other
                // case the list is forced visible.
                if (outOfView) {
                    updateEmptyState();
                } else if (!searching && count == 0) {
                    updateEmptyState();
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResend(UserBinder item) {
                // handleResend returns true when an app-registered callback has taken the resend.
                // In that case the row is not marked and no request is sent from here.
                if (presenter != null && presenter.handleResend(item)) {
                    return;
                }
                resendItem(item);
            }
        });
        // emptyView is assigned after the adapter listener is set, but before the adapter is
        // attached or the presenter can push data. This is why the listener can use it safely.
        emptyView = (MXNoDataView) view.findViewById(R.id.pending_invites_empty_view);
        recyclerView.setAdapter(adapter);
        // Attaching comes last so that any push from the presenter finds the adapter and views
        // already created.
        presenter.attachView(this);
    }

    @Override
    public void openChat(UserBinder userBinder) {
        // Copies the binder into a UserBinderVO for the bundle. The chat screen opens under
        // request 141, and its result updates the row's resend state in onActivityResult.
        Bundle bundle = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        UiUtils.startFragmentActivityForResult(getHostActivity(), this, 141, MXStackActivity.class, ChatFragment.class.getName(), bundle, null);
    }

    /**
     * Callbacks from the adapter to this fragment. They are set through setFragmentListener in
     * onViewCreated.
     */
    public interface Listener {
        void onListStateChanged(int count, boolean outOfView);

        void onResend(UserBinder item);
    }
}
