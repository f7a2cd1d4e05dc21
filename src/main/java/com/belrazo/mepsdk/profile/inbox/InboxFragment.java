/*
 * Hosts the inbox screen: a toolbar with a search action, a RecyclerView of relation entries and
 * an empty-state view. onCreate builds the presenter. onViewCreated wires the list, adapter and
 * callbacks, then attaches this fragment to the presenter, which pushes entry lists back through
 * showEntries into the adapter's filter. Expanding and collapsing the search item toggles the
 * searching flag, and its text changes become the adapter query. Filter results return through
 * onCountUpdated, which decides whether the list or the empty view is visible.
 */
package com.belrazo.mepsdk.profile.inbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.mepsdk.widget.MXNoDataView;

import java.util.List;

public class InboxFragment extends BaseFragment2<InboxPresenter> implements InboxView, InboxAdapter.InboxListener {

    private MXNoDataView emptyView;
    private Toolbar toolbar;
    private InboxAdapter adapter;
    /**
     * Mirrors whether the search action is expanded. It is passed to the adapter with every query
     * and picks the empty-state text.
     */
    private boolean searching;
    private RecyclerView recyclerView;

    /**
     * Ignores queries until onViewCreated has created the adapter.
     */
    private void applyQuery(@Nullable String query) {
        if (adapter != null) {
            adapter.search(query, searching);
        }
    }

    /**
     * When no row passed the filter, shows the empty view with no-match text during a search and
     * no-updates text otherwise. When rows remain, shows the list instead.
     */
    private void updateEmptyState() {
        List<UserRelation> reports = adapter.getFilteredEntries();
        if (reports == null || reports.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if (searching) {
                emptyView.setTitle(AppResources.getString(R.string.No_Matches_Found));
                emptyView.setInfo(AppResources.getString(R.string.There_are_no_results_matching_the_name_you_ve_provided));
            } else {
                emptyView.setTitle(AppResources.getString(R.string.No_Updates));
                emptyView.setInfo(AppResources.getString(R.string.Assigned_clients_will_appear_here));
            }


        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Casts the host to AppCompatActivity, so the host must be one. The toolbar becomes the action
     * bar, with a close icon as the up indicator.
     */
    private void setupActionBar() {
        if (getHostActivity() == null) {
            return;
        }
        ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getHostActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
    }

    @Override
    public void openConversation(String binderId) {
        MeetSdk.openChat(binderId, 0L, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Shows a Saved snackbar only for request code 1002 returning RESULT_OK.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            ChatViewUtils.showSnackbar(super.getView(), R.string.Saved, 0);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending_invites, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up/close button finishes the whole host activity rather than only this fragment.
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
        toolbar.setTitle(R.string.Updates);
        setupActionBar();

        recyclerView = (RecyclerView) view.findViewById(R.id.pending_conversation_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        final Paint mPaintBg = new Paint();
        mPaintBg.setColor(0xffffffff);
        mPaintBg.setAntiAlias(true);
        // Gives the first adapter item a top gap and paints a background behind each attached row,
        // choosing the drawable from the row's position.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only adapter position 0 gets extra space above it; other rows keep zero offsets.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.set(0, AppResources.getDimensionPixelSize(R.dimen.dimen_20), 0, 0);
                }

            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
                int left;
                int right;
                int top;
                int bottom;
                // count is the number of attached child views, not the adapter size, so "last"
                // below means the last row on screen.
                final int count = parent.getChildCount();
                for (int i = 0; i < count; i++) {
                    final View child = parent.getChildAt(i);
                    final int position = parent.getChildAdapterPosition(child);
                    top = child.getTop();
                    left = parent.getPaddingLeft();
                    bottom = child.getBottom();
                    right = parent.getWidth();
                    // Adapter position 0 uses the top background, or the single-row one when it is
                    // the only attached child. The last attached child uses the bottom background
                    // and every other row the normal one. For example, three rows on screen draw
                    // top, normal, bottom.
                    if (position == 0) {
                        LayerDrawable dw = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_bg);
                        if (count == 1) {
                            dw = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_one_bg);
                        }

                        dw.setBounds(left, top, right, bottom);
                        dw.draw(c);
                    } else {
                        if (i == count - 1) {
                            LayerDrawable dw = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_bottom_bg);
                            dw.setBounds(left, top, right, bottom);
                            dw.draw(c);
                        } else {
                            LayerDrawable dw = (LayerDrawable) AppResources.getDrawable(R.drawable.pending_updates_normal_bg);
                            dw.setBounds(left, top, right, bottom);
                            dw.draw(c);
                        }

                    }
                }

            }
        });
        adapter = new InboxAdapter();
        adapter.setListener(this);
        adapter.setCallback(new EntryActionListener() {
            @Override
            public void onEntrySelected(UserRelation entry) {
                // Entries with an email, in an organization that has any integration, open the
                // social channel creation screen instead. All others go to the presenter, which
                // starts a conversation and calls openConversation on success.
                if (SessionManager.getInstance().getGroupManager().getOrganization().hasAnyIntegration() && !TextUtils.isEmpty(entry.getEmail())) {
                    startActivity(CreateSocialChannelActivity.createIntent(getContext(), entry, false));
                    return;
                }

                if (presenter != null) {
                    presenter.acceptEntry(entry);
                }
            }

            @Override
            public void onCountUpdated(int count, boolean empty) {
                // empty means a non-empty query matched nothing, so the no-match state shows.
                // During a search any other result keeps the list visible, even with zero rows
                // from an empty query. Outside a search, zero rows shows the no-updates state.
                if (empty) {
                    updateEmptyState();
                } else if (searching) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    if (count == 0) {
                        updateEmptyState();
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Entries reach the adapter through showEntries, which the presenter calls only once
        // attachView has given it this view. So the empty view and the adapter are both set up
        // before that call.
        emptyView = (MXNoDataView) view.findViewById(R.id.pending_invites_empty_view);
        recyclerView.setAdapter(adapter);

        presenter.attachView(this);
    }

    @Override
    public void showEntries(List<UserRelation> entries) {
        // Lists that arrive during a search are filtered by the current query at once.
        adapter.setEntries(entries);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Sets the theme on the host activity during onCreate, which runs before onCreateView
        // inflates the layout.
        getHostActivity().setTheme(R.style.MepMainTheme);
        setHasOptionsMenu(true);
        // The presenter is built here and given no count listener, so its count reports are
        // skipped. It is attached to this view later, in onViewCreated.
        presenter = new InboxPresenterImpl();
        presenter.initialize(null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_inbox, menu);
        MenuItem item = menu.findItem(R.id.action_inbox_entry_search);
        SearchView searchView = (SearchView) item.getActionView();
        // Clears the background of the support SearchView's search plate, when that view is
        // present.
        View plate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search));

        // Opening search with an empty query empties the list. Closing it reruns the empty query
        // outside a search, which brings every entry back. Returning true lets the item expand and
        // collapse.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                applyQuery("");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                applyQuery("");
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyQuery(newText);
                return false;
            }
        });
    }

    /**
     * Adapter-to-fragment callback. onEntrySelected fires for a row's action button.
     * onCountUpdated fires after each filter result with the shown count and whether a non-empty
     * query found nothing.
     */
    interface EntryActionListener {
        void onEntrySelected(UserRelation reportInfo);

        void onCountUpdated(int count, boolean empty);
    }
}
