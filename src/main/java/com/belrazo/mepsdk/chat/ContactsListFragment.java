/*
 * Keeps a list of selected contacts built from check changes, with at most one entry per user id.
 * The list drives whether Done is enabled. Done or the invite text hands a copy of the list to the
 * SelectionListener. The options menu adds a SearchView that switches ContactsFragment into search
 * mode and forwards each keyword change. Only a listener set through setSelectionListener receives
 * anything; without one, Done falls through to the superclass.
 */
package com.belrazo.mepsdk.chat;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.binderlist.ContactItem;
import com.belrazo.mepsdk.binderlist.ContactsFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The contact picker of InviteActivity: its arguments are the activity's extras, and the contacts
 * picked go to the selection listener. Rows are checked rather than opened; Done hands over the
 * checked contacts. The search box searches the org; "+INVITE" adds the e-mail address typed there.
 */
public class ContactsListFragment extends ContactsFragment implements ContactSelector {
    public static final String FRAGMENT_TAG = "ContactsListFragment";
    /**
     * Menu item id under which Done is added in onCreateOptionsMenu and recognised in
     * onOptionsItemSelected.
     */
    private static final int MENU_DONE = 1;

    private SelectionListener selectionListener;
    private final ArrayList<ContactInfo> selected = new ArrayList<>();

    @Override
    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public void onItemCheckedChanged(ContactItem contactItem, boolean checked) {
        String userId = contactItem.getContact().getUserId();
        // Every entry with the same user id is removed first, so unchecking drops the contact, and
        // checking again does not duplicate it.
        for (Iterator<ContactInfo> it = selected.iterator(); it.hasNext(); ) {
            if (TextUtils.equals(it.next().getUserId(), userId)) {
                it.remove();
            }
        }
        if (checked) {
            // A new ContactInfo is built from the row's contact and stored, rather than the row's
            // own object.
            selected.add(new ContactInfo(contactItem.getContact()));
        }
        // Invalidating the menu makes onPrepareOptionsMenu run again, so Done tracks whether
        // anything is selected.
        getHostActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_item_search).getActionView();
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(true);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setSearchMode(false);
                // Returning false lets the SearchView carry out its own close after search mode is
                // turned off.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because the search already follows each keystroke
                // through onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchKeywordChanged(newText);
                return true;
            }
        });
        menu.add(0, MENU_DONE, 0, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.invite_text && selectionListener != null) {
            String email = emailText.getText().toString();
            // The typed address becomes one extra contact appended after the checked ones. The
            // selection list itself is left unchanged, and the address is passed as typed without
            // any check.
            List<ContactInfo> contacts = new ArrayList<>(selected);
            contacts.add(new ContactInfo(new GoogleContact(email, email)));
            selectionListener.onContactsSelected(contacts);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Done stays disabled while nothing is checked. Example: check one contact and it is
        // enabled; uncheck it and it is disabled again.
        menu.findItem(MENU_DONE).setEnabled(!selected.isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE && selectionListener != null) {
            List<ContactInfo> contacts = new ArrayList<>(selected);
            selectionListener.onContactsSelected(contacts);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
