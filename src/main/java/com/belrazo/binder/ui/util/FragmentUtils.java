/*
 * Thin wrappers over a FragmentManager that find fragments by tag or by container, and add or
 * remove them, each in one committed transaction.
 */
package com.belrazo.binder.ui.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentUtils {

    public static Fragment findFragmentByTag(FragmentManager fragmentManager, String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    public static Fragment findFragment(FragmentManager fragmentManager, int containerId) {
        return fragmentManager.findFragmentById(containerId);
    }

    /**
     * Adds the fragment, with these arguments, to the container.
     */
    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, Bundle args, String tag,
                                   int containerId) {
        // Arguments are set before the add, since a fragment's arguments cannot be replaced once
        // it is active in a manager.
        fragment.setArguments(args);
        // commit only schedules the transaction, so findFragment right after this call may still
        // return null.
        fragmentManager.beginTransaction().add(containerId, fragment, tag).commit();
    }

    /**
     * Removes the fragment in the container, if there is one.
     */
    public static void removeFragment(FragmentManager fragmentManager, int containerId) {
        Fragment fragment = fragmentManager.findFragmentById(containerId);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }
}
