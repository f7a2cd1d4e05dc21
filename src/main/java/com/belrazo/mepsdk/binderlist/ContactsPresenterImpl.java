/*
 * Requests contacts from ContactManager with itself as the listener, so each page, whether first
 * or later, lands in onSuccess or onError. load remembers the cursor it asked from. A result for
 * cursor 0 replaces the list and the view, and a result for a later cursor is appended. initialize
 * must run before any load or cleanup, because it fetches the managers and registers for the
 * presence batches that cleanup unregisters.
 */
package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.core.ContactManager;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Feeds the contacts tab from ContactManager: the org's members under a filter, page by page, or
 * the server's matches of a keyword. name holds the keyword and holder the filter. The first page
 * replaces the list and later pages are appended; presence is fetched for each page and later
 * presence changes are passed on.
 */
class ContactsPresenterImpl extends BaseListPresenter implements BinderListView, PresenceManager.BatchListener {
    private BinderListListener view;
    private ContactManager contactManager;
    private PresenceManager presenceManager;
    private final List<UserEntity2> contacts = new ArrayList<>();
    private boolean searching;
    private boolean loading;
    private boolean hasMore;
    /**
     * Where the next page starts, as last reported by the server; paging reads it only while
     * hasMore is set.
     */
    private long cursor;
    /**
     * The cursor of the latest request; 0 marks a first page in onSuccess.
     */
    private long requestedFrom;

    ContactsPresenterImpl() {
        super("", ContactFilter.ALL);
    }

    @Override
    public void initialize(Void data) {
        contactManager = SessionManager.getInstance().getContactManager();
        presenceManager = SessionManager.getInstance().getPresenceManager();
        presenceManager.addBatchListener(this);
    }

    @Override
    public void attachView(BinderListListener view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        presenceManager.removeBatchListener(this);
        contacts.clear();
    }

    /**
     * INTERNAL keeps standard users and EXTERNAL keeps the rest; any other value, ALL included,
     * gives null.
     */
    private static ContactManager.ContactFilter toFilter(ContactFilter filter) {
        if (filter == ContactFilter.INTERNAL) {
            return user -> user.isStandardUser();
        } else if (filter == ContactFilter.EXTERNAL) {
            return user -> !user.isStandardUser();
        }
        return null;
    }

    private void load(long from) {
        loading = true;
        requestedFrom = from;
        // The same load serves paging in both modes: searching picks the keyword sync with name,
        // otherwise the member sync.
        if (searching) {
            contactManager.syncContactsByKeyword(name, toFilter(holder), from, this);
        } else {
            contactManager.syncBinderUsers(toFilter(holder), from, this);
        }
    }

    private void reload() {
        if (view != null) {
            view.showProgress();
        }
        load(0);
    }

    /**
     * The cached members show at once; the server is asked when told to, or when none are cached.
     */
    @Override
    public void setFilter(ContactFilter holder, final boolean fetchFromServer) {
        this.holder = holder;
        searching = false;
        contactManager.syncOrgMembers(toFilter(holder), new ContactManager.ContactListener() {
            @Override
            public void onSuccess(List<UserEntity2> users, boolean more, long next) {
                // Example: with fetchFromServer false and three cached members, the members show
                // as page 0 with no server call. With none cached, the server is asked from cursor
                // 0.
                if (fetchFromServer || users.isEmpty()) {
                    reload();
                } else {
                    // Reset so onSuccess treats the cached list as a first page and replaces the
                    // view rather than appending to it.
                    requestedFrom = 0;
                    ContactsPresenterImpl.this.onSuccess(users, more, next);
                }
            }

            @Override
            public void onError(int code, String message) {
                ContactsPresenterImpl.this.onError(code, message);
            }
        });
    }

    @Override
    public void showFilteredSearch(String filter, boolean searchFromServer, ContactFilter holder) {
        name = filter;
        this.holder = holder;
        searching = true;
        reload();
    }

    @Override
    public void setRefreshing(boolean fetchFromServer) {
        reload();
    }

    @Override
    public void setLoading(boolean fetchFromServer) {
        // A next page is loaded only outside search, when the server reported more and no request
        // is in flight, so repeated scroll events do not ask for the same page twice.
        if (!searching && hasMore && !loading) {
            load(cursor);
        }
    }

    @Override
    public void showSearchHint(String filter, boolean searchFromServer) {
        // The keyword must still match name, so a hint for an old keyword does not page the new
        // results.
        if (searching && filter.equals(name) && hasMore && !loading) {
            load(cursor);
        }
    }

    /**
     * Shows the empty state again when nothing was found.
     */
    @Override
    public void showEmptyMessage() {
        if (view != null && contacts.isEmpty() && !loading) {
            view.setListItems(contacts);
        }
    }

    @Override
    public void setEmptyState(boolean isEmpty) {
        // Resets the paging state and the list. With hasMore false, no further page is loaded
        // until a new load reports more.
        searching = isEmpty;
        name = "";
        hasMore = false;
        contacts.clear();
    }

    /**
     * The contacts tab has no edit mode.
     */
    @Override
    public void setEditMode(boolean isEdit) {
    }

    @Override
    public void onSuccess(List<UserEntity2> users, boolean hasMore, long cursor) {
        loading = false;
        this.hasMore = hasMore;
        this.cursor = cursor;
        // requestedFrom is read instead of the cursor argument, which already points past this
        // page.
        if (requestedFrom == 0) {
            contacts.clear();
        }
        // The list is updated even when no view is attached, so a later showEmptyMessage sees the
        // real count.
        contacts.addAll(users);
        if (view == null) {
            return;
        }
        view.hideProgress();
        if (requestedFrom == 0) {
            view.setListItems(users);
        } else {
            view.appendBinders(users);
        }
        final List<UserEntity2> page = users;
        // Presence is fetched for this page only; errors are ignored, leaving the rows as already
        // shown.
        presenceManager.refreshStatuses(page, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.appendItems(page);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    @Override
    public void onError(int code, String message) {
        // Cleared on failure as well, or setLoading would refuse every later page.
        loading = false;
        if (view != null) {
            view.hideProgress();
            view.showError(message);
        }
    }

    @Override
    public void onPresenceBatch(Collection<PresenceInteractor.PresenceInfo> presences) {
        if (view != null) {
            view.showMembers(presences);
        }
    }
}
