package com.belrazo.mepsdk.chat;

import com.belrazo.binder.common.base.BaseFragment;

/**
 * The contact picker of InviteActivity: its arguments are the activity's extras, and the contacts
 * picked go to the selection listener.
 */
public class ContactsListFragment extends BaseFragment implements ContactSelector {
    public static final String FRAGMENT_TAG = "ContactsListFragment";

    private SelectionListener selectionListener;

    @Override
    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }
}
