/*
 * Shows the current user's contact list, with optional scope tabs, debounced keyword search and an
 * inline invite row for an email or phone number typed into search. onCreate creates the
 * presenter; when the lazy view is built, this fragment attaches itself as the presenter's view
 * and loads contacts, then detaches in onDestroyView and cleans up in onDestroy. The presenter
 * calls back through the BinderListListener methods, most of which turn user entities into
 * ContactItem rows for the adapter and then refresh the empty view. The contact_type argument bits
 * decide which tabs exist and which ContactFilter goes to loads and searches. searchMode and
 * keyword hold the search state, and the scroll listener reads them when it asks for more results.
 */
package com.belrazo.mepsdk.binderlist;

import android.content.res.ColorStateList;
import android.databinding.Observable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.mepsdk.util.SsoHelper;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import icepick.Icepick;

public class ContactsFragment extends BaseFragment implements
        ContactsAdapter.OnContactActionListener, BinderListListener,
        TabLayout.OnTabSelectedListener, View.OnClickListener, ContactsAdapter.OnContactSelectListener {

    public static final String TAG = ContactsFragment.class.getSimpleName();

    protected RecyclerView recyclerView;
    public ContactsAdapter adapter;

    protected MXNoDataView noDataView;
    protected TextView emailText;
    protected TextView subtitleText;
    protected BinderListView presenter;
    /**
     * Forwarded to every presenter load, search and paging call; this class only reads it.
     */
    protected boolean includeInactive = false;
    private View searchEmailLayout;
    private TextView inviteText;
    private View progressView;

    private TabLayout tabLayout;
    /**
     * Wall-clock millis of the last reload that got past the throttle; 0 means none yet, and
     * showSearchView resets it to force the next reload.
     */
    private long lastReloadTime = 0;
    // contact type flags: 1 = all, 2 = internal, 4 = clients
    private int contactType = 1;

    //search related.
    private boolean searchMode;
    /**
     * Keyword that the delayed search and the scroll listener's paging send; cleared when search
     * mode ends.
     */
    private String keyword = "";
    /**
     * True while the list is dragged or settling; appendItems skips its redraw while it is set.
     */
    private boolean scrolling = false;

    /**
     * From the arg_open_from argument; passed to the adapter when non-empty and checked by
     * updateEmptyView for the social case.
     */
    private String openFrom;

    /**
     * Redraws every row when either client state flag changes; registered in onCreateViewLazy
     * after the adapter exists and removed in onDestroyView, so the flags hold no callback once
     * the view is gone.
     */
    private Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (sender == MepClientInternal.getOtherStateFlag() || sender == MepClientInternal.getStateFlag()) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * True for a leading plus followed only by digits, e.g. "+123" matches while "123" and "+1 23"
     * do not; a lone "+" also matches because the digit run may be empty.
     */
    public static boolean isPhoneNumber(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        Pattern regex = Pattern.compile("^[+][0-9]*");
        return regex.matcher(text).matches();
    }

    /**
     * Subclass hook; onCreateViewLazy hands the value to the adapter, and -1 is this class's
     * default.
     */
    public int getExtraViewType() {
        return -1;
    }

    private boolean isPrivateMeetingEnabled() {
        if (getArguments() != null) {
            return getArguments().getBoolean("invite_enable_private_meeting", false);
        }
        return false;
    }

    private boolean isEmailInviteEnabled() {
        boolean isInviteSupportEmail = false;
        if (getArguments() != null) {
            // Both the build-time feature flag and the invite_support_email argument must be on;
            // with no arguments the invite row stays off.
            isInviteSupportEmail = FeatureConfig.getInstance().isEnabled(R.bool.enable_invite_email) && getArguments().getBoolean("invite_support_email", false);
        }
        return isInviteSupportEmail;
    }

    // runs the delayed keyword search (message 200)
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Only message 200 does work; onSearchKeywordChanged removes pending ones before
            // posting, so at most one search is queued.
            if (message.what == 200) {
                searchByKeyword();
            }
        }
    };

    /**
     * Sends the current keyword to the presenter with a filter taken from contactType and the
     * selected tab; an empty keyword or a missing presenter sends nothing.
     */
    private void searchByKeyword() {
        Log.i(TAG, "searchByKeyword keyword = " + keyword);
        if (presenter != null) {
            if (!TextUtils.isEmpty(keyword)) {
                ContactFilter filter;
                // With the all bit set, the filter follows the selected tab: position 0 (or none,
                // when there are no tabs) is All, 1 is Internal, and any other position is Clients.
                // This matches the order in which onCreateViewLazy adds the tabs.
                if ((this.contactType & 1) != 0) {
                    filter = tabLayout.getSelectedTabPosition() <= 0 ? ContactFilter.ALL : tabLayout.getSelectedTabPosition() == 1 ? ContactFilter.INTERNAL : ContactFilter.EXTERNAL;
                } else if ((this.contactType & 2) != 0 && (this.contactType & 4) == 0) {
                    filter = ContactFilter.INTERNAL;
                } else if ((this.contactType & 2) == 0 && (this.contactType & 4) != 0) {
                    filter = ContactFilter.EXTERNAL;
                } else if (tabLayout.getTabCount() > 1 && tabLayout.getSelectedTabPosition() >= 0) {
                    filter = tabLayout.getSelectedTabPosition() == 0 ? ContactFilter.INTERNAL : ContactFilter.EXTERNAL;
                } else {
                    filter = ContactFilter.ALL;
                }
                presenter.showFilteredSearch(keyword, includeInactive, filter);
            }
        }
    }

    /**
     * Updates the invite row for every keyword, but clears the list and schedules a search only in
     * search mode.
     */
    public void onSearchKeywordChanged(String keyword) {
        Log.i(TAG, "search keyword = " + keyword);
        if (emailText != null) {
            emailText.setText(keyword);
            // When the org allows phone numbers, a keyword starting with + and followed by digits
            // is validated as a phone number; everything else is validated as an email, e.g.
            // "+abc" fails the plus pattern and is checked as an email.
            boolean isNeedSupply = SessionManager.getInstance().getSession().getOrg().isPhoneNumberEnabled();
            if (isPhoneNumber(keyword) && isNeedSupply) {
                subtitleText.setText(R.string.Type_phone_number_to_invite);
                inviteText.setEnabled(MepCommonUtil.isValidPhoneNumber(keyword));
            } else {
                inviteText.setEnabled(StringHelper.isValidEmail(keyword));
                subtitleText.setText(R.string.Type_email_to_invite);
            }
        }
        // The invite row shows only for a non-empty keyword in search mode with email invites on
        // and private meetings off; updateInviteEmailVisibility may later hide it again when a
        // result has that exact email.
        searchEmailLayout.setVisibility((!TextUtils.isEmpty(keyword) && searchMode && isEmailInviteEnabled() && !isPrivateMeetingEnabled()) ? View.VISIBLE : View.GONE);

        if (!searchMode) {
            return;
        }

        // Old results are cleared and the list hidden at once, so stale rows do not show during
        // the 800 ms wait; the list stays hidden until updateNoDataView or hideProgress shows it
        // again.
        if (adapter != null) {
            adapter.clear();
        }

        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        // Stored only after the search-mode check, so typing outside search mode keeps the
        // previous keyword.
        this.keyword = keyword;
        // debounce: search once typing pauses
        messageHandler.removeMessages(200);
        // Each keystroke restarts the 800 ms timer, e.g. typing "ann" quickly posts three messages
        // but only the last one runs searchByKeyword.
        messageHandler.sendEmptyMessageDelayed(200, 800L);
    }

    /**
     * Single-select list; the checked and action callbacks below are empty.
     */
    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public void onItemCheckedChanged(ContactItem contactItem, boolean checked) {

    }

    @Override
    public void onItemActionClicked(ContactsAdapter.ContactViewHolder holder, ContactItem item) {

    }

    /**
     * Hook that most list callbacks call with each converted batch before it reaches the adapter;
     * it may receive an empty list and does nothing here.
     */
    public void onContactsLoaded(List<ContactItem> fullData) {

    }


    /**
     * Adds the converted users to the adapter without calling onContactsLoaded; null or empty
     * input adds an empty list.
     */
    @Override
    public void showBinderList(List<UserEntity2> data) {
        List<ContactItem> converted = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (UserEntity2 i : data) {
                converted.add(ContactItem.of(i));
            }
        }
        if (adapter != null) {
            adapter.addContacts(converted);
        }
    }

    /**
     * ContactItem.of gives a fresh wrapper with default flags, which the adapter receives as the
     * updated row.
     */
    @Override
    public void updateBinder(UserEntity2 data) {
        if (adapter != null) {
            ContactItem item = ContactItem.of(data);
            adapter.updateContact(item);
        }
    }

    /**
     * Replaces the adapter's contacts with the converted list after passing it to
     * onContactsLoaded.
     */
    @Override
    public void showBinders(List<UserEntity2> data) {
        List<ContactItem> converted = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (UserEntity2 i : data) {
                converted.add(ContactItem.of(i));
            }
        }
        onContactsLoaded(converted);
        if (adapter != null) {
            adapter.setContacts(converted);
        }
    }

    /**
     * Appends the converted batch after passing it to onContactsLoaded; null or empty input
     * appends nothing.
     */
    @Override
    public void appendBinders(List<? extends UserEntity2> data) {
        List<ContactItem> converted = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (UserEntity2 i : data) {
                converted.add(ContactItem.of(i));
            }
        }
        onContactsLoaded(converted);
        if (adapter != null) {
            adapter.appendContacts(converted);
        }
    }

    /**
     * Ignores the items and only redraws existing rows, and skips even that while the list is
     * scrolling.
     */
    @Override
    public void appendItems(List<? extends UserEntity2> items) {
        Log.i(TAG, "notifyPresenceUpdated mIsScrolling = " + scrolling);
        if (adapter != null && !scrolling) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies presence status onto matching rows by comparing each presence user id with each row's
     * user id, a rows × members scan, then redraws the list once.
     */
    @Override
    public void showMembers(Collection<PresenceInteractor.PresenceInfo> members) {
        Log.i(TAG, "mIsSearchModel = {}, notifyPresenceUpdatedForSearchResult = {} ", searchMode, members);
        if (adapter != null) {
            for (ContactItem item : adapter.getData()) {
                for (PresenceInteractor.PresenceInfo p : members) {
                    if (p.userId.equals(item.getContact().getUserId())) {
                        item.getContact().setPresenceStatus(p.status);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the adapter's main data, rebuilds its rows through update(), then shows the empty
     * view if no rows remain.
     */
    @Override
    public void setListItems(List<? extends UserEntity2> data) {
        Log.i(TAG, "setListItems data = " + data);
        List<ContactItem> converted = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (UserEntity2 i : data) {
                converted.add(ContactItem.of(i));
            }
        }
        onContactsLoaded(converted);
        if (adapter != null) {
            adapter.setData(converted);
            adapter.update();
        }
        updateNoDataView();
    }

    /**
     * Reads the keyword from emailText, which onSearchKeywordChanged fills even outside search
     * mode, and returns without changing the row unless the same conditions that show it in
     * onSearchKeywordChanged hold.
     */
    @Override
    public void updateInviteEmailVisibility(List<ContactItem> adapterItems) {
        if (searchEmailLayout == null || emailText == null) {
            return;
        }

        String keyword = emailText.getText().toString();
        if (TextUtils.isEmpty(keyword) || !searchMode || !isEmailInviteEnabled() || isPrivateMeetingEnabled()) {
            return;
        }

        boolean emailListContain = false;
        for (ContactItem item : adapterItems) {
            if (item.getContact().getEmail().equals(keyword)) {
                emailListContain = true;
                break;
            }
        }

        if (emailListContain) {
            searchEmailLayout.setVisibility(View.GONE);
        } else {
            searchEmailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets only the adapter's suggested section and rebuilds rows; the main data is left as it is.
     */
    @Override
    public void insertItems(List<? extends UserEntity2> data) {
        List<ContactItem> converted = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            Log.i(TAG, "suggested data size==" + data.size());
            for (UserEntity2 i : data) {
                converted.add(ContactItem.of(i));
            }
        }
        onContactsLoaded(converted);
        if (adapter != null) {
            adapter.setSuggestedData(converted);
            adapter.update();
        }
        updateNoDataView();
    }

    /**
     * Sets main data and then suggested data, calling onContactsLoaded for each, and calls
     * update() only after both are set.
     */
    @Override
    public void replaceItems(List<? extends UserEntity2> fullData, List<? extends UserEntity2> suggestedData) {
        Log.i(TAG, "setListAndSuggested data = " + fullData + " - suggested =" + suggestedData);
        List<ContactItem> converted = new ArrayList<>();
        if (fullData != null && !fullData.isEmpty()) {
            for (UserEntity2 i : fullData) {
                converted.add(ContactItem.of(i));
            }
        }
        onContactsLoaded(converted);
        if (adapter != null) {
            adapter.setData(converted);
        }
        List<ContactItem> converted2 = new ArrayList<>();
        if (suggestedData != null && !suggestedData.isEmpty()) {
            for (UserEntity2 i : suggestedData) {
                converted2.add(ContactItem.of(i));
            }
        }
        onContactsLoaded(converted2);
        if (adapter != null) {
            adapter.setSuggestedData(converted2);
            adapter.update();

        }
        updateNoDataView();
    }

    /**
     * Removes users through fresh wrappers; ContactItem equality compares only user ids, so a
     * wrapper equals an adapter row for the same user whatever its flags.
     */
    @Override
    public void removeItems(List<? extends UserEntity2> items) {
        List<ContactItem> converted = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            for (UserEntity2 i : items) {
                converted.add(ContactItem.of(i));
            }
        }
        if (adapter != null) {
            adapter.removeContacts(converted);
        }
    }

    /**
     * Ignores the passed list and only rebuilds the adapter's rows from the data it already holds.
     */
    @Override
    public void showSearchResults(List<UserEntity2> data) {
        if (adapter != null) {
            adapter.update();
        }
    }

    /**
     * Reads arguments, sets up tabs, list, empty view and invite row, then attaches to the
     * presenter and starts a reload; presenter comes from onCreate, which must have run first.
     */
    @Override
    protected void onCreateViewLazy(Bundle extras) {
        super.onCreateViewLazy(extras);
        super.setContentView(R.layout.mep_fragment_contacts);
        Log.i(TAG, "onCreateViewLazy mKeyword = " + keyword + " mIsSearchModel = " + searchMode);

        if (getArguments() != null) {
            // getInt returns 0 when contact_type is missing, and with no bits set every filter
            // choice falls through to ALL.
            contactType = getArguments().getInt("contact_type");
            openFrom = getArguments().getString("arg_open_from", "");
        }

        UserEntity2 currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        tabLayout = (TabLayout) super.findViewById(R.id.tabs);

        // Tabs are added only for client users; for anyone else the layout stays empty, so
        // tab-based choices fall back to ALL or to the plain bit mapping.
        if (currentUser != null) {
            boolean isClientUser = currentUser.isClientUser();
            boolean supportAll = (contactType & 1) != 0;
            boolean supportInternal = (contactType & 2) != 0;
            boolean supportExternal = (contactType & 4) != 0;
            // Starts hidden; showSearchView shows it only in search mode with more than one tab.
            tabLayout.setVisibility(View.GONE);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setElevation(4 * getContext().getResources().getDisplayMetrics().density);
            if (isClientUser) {
                if (supportAll) {
                    // Tags carry the contactType bit values; with the all bit the tabs are All,
                    // Internal, Clients in that order, which the position mapping in
                    // searchByKeyword depends on.
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.All).setTag(1));
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.internal).setTag(2));
                    tabLayout.addTab(tabLayout.newTab().setText(R.string.Clients).setTag(4));
                } else {
                    if (supportInternal) {
                        tabLayout.addTab(tabLayout.newTab().setText(R.string.internal).setTag(2));
                    }
                    if (supportExternal) {
                        tabLayout.addTab(tabLayout.newTab().setText(R.string.Clients).setTag(4));
                    }
                }
                // A single tab offers no choice and is removed, e.g. contactType 2 adds one
                // Internal tab and ends with none.
                if (tabLayout.getTabCount() == 1) {
                    tabLayout.removeAllTabs();
                }
                // Added only in the client-user branch; onDestroyView removes it whenever the
                // layout exists.
                tabLayout.addOnTabSelectedListener(this);
            }
        }

        int selectedTabTextColor = BrandingManager.getInstance().getBrandingColor();
        // Selected tabs use the branding colour and others the contact type colour; the empty
        // state set matches every state, so it has to come after the selected one.
        ColorStateList colorStateList = new ColorStateList(new int[][]{{android.R.attr.state_selected}, new int[]{}}, new int[]{selectedTabTextColor, getResources().getColor(R.color.mep_contact_type_text_color)});
        tabLayout.setTabTextColors(colorStateList);
        tabLayout.setSelectedTabIndicatorColor(BrandingManager.getInstance().getBrandingColor());

        recyclerView = (RecyclerView) super.findViewById(R.id.contact_recycleview);
        recyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ContactsAdapter(getHostActivity(), this);
        adapter.setExtraViewType(getExtraViewType());
        if (!TextUtils.isEmpty(openFrom)) {
            adapter.setOpenFrom(openFrom);
        }
        adapter.setOnContactSelectListener(this);
        recyclerView.setAdapter(adapter);
        // Every scroll state change hides the keyboard; when scrolling stops with the last item
        // visible, the presenter gets showSearchHint in search mode and setLoading otherwise.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                UiUtils.hideKeyboard(getHostActivity());
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    int lastCompletelyVisibleItemPosition = 0;
                    if (layoutManager instanceof LinearLayoutManager) {
                        // The last at least partly visible position is used, so a partly shown
                        // final row already counts as the end.
                        lastCompletelyVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else {
                        // For an empty list both this -1 and itemCount - 1 are -1, so a scroll
                        // that stops on an empty list still requests loading.
                        lastCompletelyVisibleItemPosition = -1;
                    }

                    // reached the end of the list: load more
                    if (lastCompletelyVisibleItemPosition == recyclerView.getLayoutManager().getItemCount() - 1) {
                        if (presenter != null) {
                            if (searchMode) {
                                presenter.showSearchHint(keyword, includeInactive);
                            } else {
                                presenter.setLoading(includeInactive);
                            }
                        }
                    }
                } else {
                    // Any non-idle state marks scrolling, which holds back appendItems redraws
                    // until the list is idle again.
                    scrolling = true;
                }
            }
        });
        adapter.update();

        //empty view
        noDataView = (MXNoDataView) super.findViewById(R.id.no_data_contacts);
        progressView = super.findViewById(R.id.progressbar_contacts);
        // Called right after noDataView is found, because updateEmptyView dereferences it.
        updateEmptyView(false);

        inviteText = (TextView) super.findViewById(R.id.invite_text);
        inviteText.setText("+" + getString(R.string.INVITE));
        inviteText.setOnClickListener(this);

        emailText = (TextView) super.findViewById(R.id.tv_email);
        searchEmailLayout = super.findViewById(R.id.layout_search_email);
        subtitleText = (TextView) super.findViewById(R.id.tv_subtitle);

        //初始化数据.
        presenter.attachView(this);
        // Goes through the 5-second throttle, e.g. a view rebuilt 3 s after the last reload does
        // not reload.
        reloadContacts();
        MepClientInternal.getOtherStateFlag().addOnPropertyChangedCallback(propertyChangedCallback);
        MepClientInternal.getStateFlag().addOnPropertyChangedCallback(propertyChangedCallback);
    }

    @Override
    protected boolean isNeedToRegisterKeyboardListener() {
        return true;
    }

    /**
     * Always passes needSetEmpty true, so entering search mode shows the tabs when there are
     * several.
     */
    public void setSearchMode(boolean searchMode) {
        showSearchView(searchMode, true);
    }

    /**
     * The first call always passes because lastReloadTime starts at 0; after that, e.g. a reload
     * at 10000 ms blocks one at 14999 ms but allows one at 15000 ms.
     */
    public void reloadContacts() {
        if (presenter == null) {
            Log.w(TAG, "reload: presenter not initialized!");
            return;
        }

        // skip reloads within 5 seconds of the last one
        long curTime = System.currentTimeMillis();
        if (lastReloadTime != 0 && curTime - lastReloadTime < 5000L) {
            return;
        }
        lastReloadTime = curTime;

        // Same bit mapping as searchByKeyword without tabs: bit 1, 6 or 0 load ALL, 2 alone loads
        // INTERNAL and 4 alone EXTERNAL.
        if ((contactType & 1) != 0) {
            presenter.setFilter(ContactFilter.ALL, includeInactive);
        } else if ((contactType & 2) != 0 && (contactType & 4) == 0) {
            presenter.setFilter(ContactFilter.INTERNAL, includeInactive);
        } else if ((contactType & 2) == 0 && (contactType & 4) != 0) {
            presenter.setFilter(ContactFilter.EXTERNAL, includeInactive);
        } else {
            presenter.setFilter(ContactFilter.ALL, includeInactive);
        }
    }

    /**
     * The presenter is created and initialized before any view exists; onCreateViewLazy attaches
     * to it, and onDestroy cleans it up and drops it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        Log.i(TAG, "onCreate mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
        presenter = new ContactsPresenterImpl();
        presenter.initialize(null);
    }

    /**
     * Afterwards presenter is null, so reloadContacts, searchByKeyword and the visibility hooks do
     * nothing.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on every resume, apart from the lazy view lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
        if (presenter != null) {
            presenter.showEmptyMessage();
        }
    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
        Log.i(TAG, "onResumeLazy mKeyword = " + keyword + " mIsSearchModel = " + searchMode);
    }

    /**
     * Undoes the registrations made while the view was built: the presenter's view, the tab
     * listener and both state-flag callbacks; the presenter itself lives until onDestroy.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this);
        }

        MepClientInternal.getOtherStateFlag().removeOnPropertyChangedCallback(propertyChangedCallback);
        MepClientInternal.getStateFlag().removeOnPropertyChangedCallback(propertyChangedCallback);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the empty view only when the adapter exists and has no rows; a null adapter falls to
     * the branch that shows the list.
     */
    protected void updateNoDataView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the current results and hides both list and empty view, then searches again for the
     * new tab in search mode; outside search mode the list stays hidden until new data arrives.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabSelected()");

        if (adapter != null) {
            adapter.clear();
        }

        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        if (searchMode) {
            searchByKeyword();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private void openProfile(UserEntity2 contact) {
        if (contact != null) {
            startActivity(ProfileDetailsActivity.createBaseIntent(getHostActivity(), contact));
        }
    }

    @Override
    public void onContactClicked(ContactItem item) {
        openProfile(item.getContact());
    }

    /**
     * Hides the list while loading; hideProgress always shows it again, even when it is empty.
     */
    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Switches between search and browse mode: empty text, adapter and presenter state, tabs and
     * toolbar elevation; leaving search also clears the keyword and forces a reload. Does nothing
     * before the fragment has a host activity.
     */
    public void showSearchView(boolean showSearchUi, boolean needSetEmpty) {
        Log.i(TAG, "showSearchView show={}, showFilterTab={}", showSearchUi, needSetEmpty);
        if (getHostActivity() == null) {
            return;
        }
        updateEmptyView(showSearchUi);
        searchMode = showSearchUi;
        if (adapter != null) {
            adapter.setSearchMode(searchMode);
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (presenter != null) {
            presenter.setEmptyState(showSearchUi);
        }

        // Leaving search gives the adapter the contact type from the argument bits again.
        if (!showSearchUi && adapter != null) {
            adapter.setContactType(contactType);
        }

        // Applies only with two or more tabs: toolbar elevation is 0 while the tabs show and 4 dp
        // otherwise, e.g. 12 px at density 3.
        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (showSearchUi && needSetEmpty) {
                tabLayout.setVisibility(View.VISIBLE);
                ((AppCompatActivity) getHostActivity()).getSupportActionBar().setElevation(0);
                // The elevation helper view in MainActivity is changed only on API 28 and later.
                if (getHostActivity() instanceof MainActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    getHostActivity().findViewById(R.id.elevationHelper).setElevation(0);
                }
            } else {
                tabLayout.setVisibility(View.GONE);
                ((AppCompatActivity) getHostActivity()).getSupportActionBar().setElevation(4 * getContext().getResources().getDisplayMetrics().density);
                if (getHostActivity() instanceof MainActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    getHostActivity().findViewById(R.id.elevationHelper).setElevation(4 * getContext().getResources().getDisplayMetrics().density);
                }
            }

            // Every switch resets to the first tab; if it was not already selected this fires
            // onTabSelected, which clears the list and, in search mode, searches again.
            tabLayout.getTabAt(0).select();
        }

        // Zeroing lastReloadTime gets past the throttle, so leaving search reloads even right
        // after another reload.
        if (!showSearchUi) {
            lastReloadTime = 0;
            keyword = "";
            reloadContacts();
        }
    }

    /**
     * Search shows a no-matches message, a social opening shows its own text, and otherwise an
     * invite prompt appears, or blank title and info when the user can neither invite nor counts
     * as a free user.
     */
    public void updateEmptyView(boolean showSearchUi) {
        if (showSearchUi) {
            noDataView.setTitle(AppResources.getString(R.string.No_Matches_Found));
            noDataView.setInfo(AppResources.getString(R.string.There_are_no_users_with_the_name_email_or_phone_number_you_ve_entered));
        } else {
            if (TextUtils.equals(openFrom, "open_from_social")) {
                noDataView.setTitle(AppResources.getString(R.string.No_Clients_Added_Yet));
                noDataView.setInfo(AppResources.getString(R.string.You_can_optionally_connect_via_social_when_inviting_a_new_client));
            } else {
                noDataView.setTitle(AppResources.getString(R.string.Add_Contacts));
                // A free user means an unrestricted org, a free account and no org id; inviting
                // needs an unrestricted org, the invite feature flag, no SSO and client invites
                // allowed by the session settings.
                boolean isFreeUser = !SessionManager.getInstance().getSession().getOrg().isRestricted() && MyProfileInteractorImpl.getInstance().getCurrentUser().isFreeAccount() && TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId());
                boolean showInvite = (!SessionManager.getInstance().getSession().getOrg().isRestricted() && SessionManager.getInstance().getFeatureFlags().canInvite() && !SsoHelper.isSsoEnabled() && SessionManager.getInstance().getSession().getSettings().canInviteClient());
                if (showInvite || isFreeUser) {
                    noDataView.setInfo(AppResources.getString(R.string.Click_to_invite_people_to_join));
                } else {
                    // Overrides the title set above, so the empty view is blank when no invite is
                    // possible.
                    noDataView.setTitle("");
                    noDataView.setInfo("");
                }
            }
        }
    }

    /**
     * When hidden, hides the tabs, gives the adapter its contact type again and takes the
     * presenter out of its search empty state, while searchMode itself is kept; when shown, tries
     * a reload that the 5-second throttle may skip.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (tabLayout != null && tabLayout.getTabCount() > 1) {
                tabLayout.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.setContactType(contactType);
            }
            if (presenter != null) {
                presenter.setEmptyState(false);
            }
        } else {
            if (presenter != null) {
                reloadContacts();
            }
        }
    }

    /**
     * Receives clicks on the invite text but does nothing here.
     */
    @Override
    public void onClick(View v) {

    }
}
