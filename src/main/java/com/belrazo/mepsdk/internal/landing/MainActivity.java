/*
 * Builds one tab per adapter entry and swaps the selected tab's fragment into R.id.main_content.
 * Each swap invalidates the options menu, and its search box and two invite items are shown only
 * while a ContactsFragment fills the content area. Search clicks, closes and keyword changes are
 * forwarded to that fragment.
 */
package com.belrazo.mepsdk.internal.landing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.binderlist.ContactsFragment;

/**
 * The home window: one tab per MainTabsAdapter entry, the selected tab's fragment below. On the
 * contacts tab the action bar's search box puts the tab in search mode and passes it the keyword,
 * and the menu invites a client or a colleague.
 */
public class MainActivity extends BaseActivity2 implements TabLayout.OnTabSelectedListener {
    private final MainTabsAdapter adapter = new MainTabsAdapter();

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_main);
        adapter.populateTabs(false);
        TabLayout tabs = findViewById(R.id.main_tabs);
        for (int i = 0; i < adapter.getCount(); i++) {
            // The second argument selects tab 0 as it is added; the listener is attached only
            // afterwards, so this initial selection does not trigger showTab.
            tabs.addTab(tabs.newTab().setText(adapter.getPageTitle(i)).setIcon(adapter.getTabIcon(i)), i == 0);
        }
        tabs.addOnTabSelectedListener(this);
        // On recreation the fragment manager restores the fragment already in the content area, so
        // tab 0 is shown only on a first start.
        if (savedInstanceState == null) {
            showTab(0);
        }
    }

    private void showTab(int position) {
        // A null fragment leaves the current content in place, though the menu is still
        // invalidated.
        Fragment fragment = adapter.createFragment(position);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, fragment, adapter.getTabName(position))
                    .commit();
        }
        // Makes the framework call onPrepareOptionsMenu again, so the search and invite items
        // follow the newly shown tab.
        invalidateOptionsMenu();
    }

    private ContactsFragment contactsTab() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Returns null for any other fragment or an empty container; callers take null to mean the
        // contacts tab is not shown.
        return fragment instanceof ContactsFragment ? (ContactsFragment) fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Ids 7 and 8 are the ones onPrepareOptionsMenu and onOptionsItemSelected look up, so the
        // three places must stay in step.
        menu.add(0, 7, 0, R.string.Invite_a_Client);
        menu.add(0, 8, 0, R.string.Invite_a_Colleague);
        final SearchView searchView = (SearchView) menu.findItem(R.id.menu_item_search).getActionView();
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactsTab().setSearchMode(true);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                contactsTab().setSearchMode(false);
                // Returning false keeps the SearchView's default close handling, which clears and
                // collapses the box.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView run its default submit action; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (contactsTab() != null) {
                    contactsTab().onSearchKeywordChanged(newText);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The three items share one condition: all visible while the contacts fragment is shown,
        // all hidden on any other tab.
        menu.findItem(R.id.menu_item_search).setVisible(contactsTab() != null);
        menu.findItem(7).setVisible(contactsTab() != null);
        menu.findItem(8).setVisible(contactsTab() != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 7) {
            MepClientInternal.inviteClient(this, false);
            return true;
        } else if (item.getItemId() == 8) {
            MepClientInternal.inviteInternal(this, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showTab(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Reselecting the current tab does nothing, so its fragment and any search state are kept.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
