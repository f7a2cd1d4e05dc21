package com.belrazo.binder.common.util;

import java.util.Collection;

/**
 * List checks and log text.
 */
public final class ListUtils {

    private ListUtils() {
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * For logs: the count and the items.
     */
    public static String describe(Collection<?> list) {
        return list == null ? "null" : list.size() + " " + list;
    }
}
