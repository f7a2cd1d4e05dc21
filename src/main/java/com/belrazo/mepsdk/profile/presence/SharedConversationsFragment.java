/*
 * Shows the conversations shared with a user passed in the fragment arguments, under its own
 * toolbar with a search field. onCreate builds the adapter and presenter and initializes the
 * presenter with the unwrapped user. onViewCreated sets up the list and attaches the view, which
 * makes the presenter load and fill the adapter through showConversations. Typed search text
 * filters the adapter, a tapped conversation opens through OpenChat, and the up button is
 * forwarded to Listener.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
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
import android.widget.ImageView;

import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;

import org.parceler.Parcels;

import java.util.List;

public class SharedConversationsFragment
        extends
            BaseFragment2<SharedConversationsPresenterContract>
        implements
            SharedConversationsViewContract, ConversationsAdapter.Listener, SearchView.OnQueryTextListener {
    private RecyclerView recyclerView;
    private ConversationsAdapter adapter;

    private Listener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter reports clicks back to this fragment through ConversationsAdapter.Listener.
        adapter = new ConversationsAdapter(this);
        presenter = new SharedConversationsPresenter();

        Bundle args = getArguments();
        UserEntity2 user = null;
        // Any unwrapped object that is not a UserRelationVO is cast to UserObjectVO, so other
        // types throw ClassCastException. Without a "user" entry, user stays null and initialize
        // receives null.
        if (args != null && args.containsKey("user")) {
            Object object = Parcels.unwrap(args.getParcelable("user"));
            // A "user" entry that unwraps to null returns before initialize, so the presenter never
            // gets a user or an interactor.
            if (object == null) {
                return;
            }
            if (object instanceof UserRelationVO) {
                user = ((UserRelationVO) object).toUserRelation();
            } else {
                user = ((UserObjectVO) object).toUserObject();
            }
        }

        // This must run before onViewCreated attaches the view, since attachView loads through
        // what initialize sets up.
        presenter.initialize(user);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Expanding the field and removing the magnifier icon and plate background shows search as
        // a plain, always-open text field.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        final ImageView searchViewIcon =
                (ImageView) searchView.findViewById(R.id.search_mag_icon);
        searchViewIcon.setVisibility(View.GONE);
        searchViewIcon.setImageDrawable(null);

        View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        searchView.setQueryHint(getString(R.string.Filter_));

        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_shared_conversations, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up is consumed even when no listener is set.
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onUpClick();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // Filtering runs on every change, so onQueryTextSubmit only consumes the submit.
        adapter.filter(query);
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be an AppCompatActivity or the cast throws. The options menu, and with it
        // the search field, is requested only when an action bar results.
        final AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Attaching last means the list and adapter already exist when the presenter's load
        // delivers conversations.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public void onConversationClick(View view, UserBinder relation) {
        // OpenChat is built on the host activity with null as its second argument and runs for the
        // tapped binder.
        OpenChat command = new OpenChat(getHostActivity(), null);
        command.execute(relation);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void showConversations(List<UserBinder> conversations) {
        // A null list, as the presenter sends on a load error, goes straight to the adapter.
        if (adapter != null) {
            adapter.setConversations(conversations);
        }
    }

    public interface Listener {
        void onUpClick();
    }
}
