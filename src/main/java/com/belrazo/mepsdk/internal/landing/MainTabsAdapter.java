package com.belrazo.mepsdk.internal.landing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.binderlist.ContactsFragment;
import com.belrazo.mepsdk.calendar.MeetingsFragment;
import com.belrazo.mepsdk.chats.ConversationsFragment;
import com.belrazo.mepsdk.profile.ProfileFragment;

/**
 * Adapter to switch tab content
 */
public class MainTabsAdapter {

    /**
     * Maps tab position to fragment class. populateTabs fills positions 0, 1, 2 and so on with no
     * gaps, so getCount() also bounds the valid positions.
     */
    private SparseArray<Class<? extends Fragment>> tabClasses;
    /**
     * Kept from the last populateTabs call so createFragment can pass it to the conversations tab.
     */
    private boolean isLite;

    /**
     * Create a new instance
     */
    public MainTabsAdapter() {
        this.tabClasses = new SparseArray<>(4);
    }

    /**
     * Get the name of the tab
     *
     * @param position Position of the tab
     * @return Name of the tab
     */
    public String getTabName(int position) {
        // A missing or unknown position falls through to an empty name.
        String tag = "";
        Class<?> cls = tabClasses.get(position);
        if (cls == ConversationsFragment.class) {
            tag = "Conversations";
        } else if (cls == ContactsFragment.class) {
            tag = "Contacts";
        } else if (cls == MeetingsFragment.class) {
            tag = "Meetings";
        } else if (cls == ProfileFragment.class) {
            tag = "Settings";
        }
        return tag;
    }

    /**
     * Get the class for a certain tab
     *
     * @param position Position of the tab
     * @return Class of the tab or null in case it doesn't exist
     */
    public Class<? extends Fragment> getTabClass(int position) {
        return tabClasses.get(position);
    }

    /**
     * Get the number of currently active tabs
     *
     * @return Number of tabs
     */
    public int getCount() {
        return tabClasses.size();
    }

    /**
     * Create the fragment for the given tab.
     *
     * @return Created fragment or null in case tab does not exist
     */
    public Fragment createFragment(int position) {
        Class<?> c = tabClasses.get(position);
        if (null != c) {
            Bundle args = null;
            // Only the conversations tab gets arguments. Every other tab is created with null
            // args.
            if (c == ConversationsFragment.class) {
                args = new Bundle();
                args.putBoolean("is_lite", isLite);
            }
            // Created by class name, so each tab fragment needs a public no-argument constructor.
            return Fragment.instantiate(AppResources.getAppContext(), c.getName(), args);
        } else {
            return null;
        }
    }

    /**
     * Hook for destroying a fragment; does nothing.
     *
     * @param fragment Fragment to destroy
     */
    public void destroyFragment(Fragment fragment) {
    }

    /**
     * Get the resource ID of the tab icon to use
     *
     * @param position Position of the tab
     * @return Resource ID or 0 if tab does not exist
     */
    public int getTabIcon(int position) {
        int res = 0;
        Class<?> cls = tabClasses.get(position);
        if (cls == ConversationsFragment.class) {
            res = R.drawable.wl_tab_timeline;
        } else if (cls == ContactsFragment.class) {
            res = R.drawable.wl_tab_contacts;
        } else if (cls == MeetingsFragment.class) {
            res = R.drawable.wl_tab_calendar;
        } else if (cls == ProfileFragment.class) {
            res = R.drawable.wl_tab_host;
        }
        return res;
    }

    /**
     * Get the title of the tab to display aside the icon
     *
     * @param position Position of the tab
     * @return Title of the tab or empty in case tab does not exist
     */
    public CharSequence getPageTitle(int position) {
        CharSequence title = "";
        Class<?> cls = tabClasses.get(position);
        if (cls == ConversationsFragment.class) {
            title = AppResources.getString(R.string.Conversations);
        } else if (cls == ContactsFragment.class) {
            title = AppResources.getString(R.string.Contacts);
        } else if (cls == MeetingsFragment.class) {
            title = AppResources.getString(R.string.Meetings);
        } else if (cls == ProfileFragment.class) {
            title = AppResources.getString(R.string.Account);
        }
        return title;
    }

    /**
     * Get the resource ID of the layout to inflate for the given tab.
     *
     * @param position Position of the tab
     * @return Layout resource ID to use for tab content
     */
    public int getTabLayout(int position) {
        return R.layout.wl_tab_custom;
    }

    /**
     * Prepare the map of all tabs in case the user might have changed.
     */
    public void populateTabs(boolean isLite) {
        // Tabs are rebuilt from scratch on every call, so a changed user or session never leaves
        // stale positions behind.
        this.isLite = isLite;

        // close all tabs
        tabClasses.clear();

        // always add the timeline
        tabClasses.put(0, ConversationsFragment.class);

        // Lite mode keeps only the conversations tab, so getCount() is 1.
        if (!isLite) {
            // only add the contacts view for real users
            UserEntity2 user = MyProfileInteractorImpl.getInstance().getCurrentUser();
            int index;
            // Later tabs shift down when one is skipped. A non-standard user with meetings off
            // gets 0 conversations and 1 profile.
            if (user != null && user.isStandardUser()) {
                tabClasses.put(1, ContactsFragment.class);
                index = 2;
            } else {
                index = 1;
            }

            // only add meetings if the tenant is allowed to use it
            boolean meetingsEnabled = true;
            boolean calendarEnabled = true;
            // With no session both flags stay true, so the meetings tab is shown.
            if (SessionManager.getInstance().getSession() != null) {
                meetingsEnabled = SessionManager.getInstance().getSession().isMeetingsEnabled();
                calendarEnabled = SessionManager.getInstance().getSession().isCalendarEnabled();
            }

            // Meetings and calendar must both be enabled for the tab to appear.
            if (meetingsEnabled && calendarEnabled) {
                tabClasses.put(index, MeetingsFragment.class);
                index++;
            }

            // finally add the profile tab
            tabClasses.put(index, ProfileFragment.class);
        }
    }
}
