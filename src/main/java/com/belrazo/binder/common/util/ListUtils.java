package com.belrazo.binder.common.util;

import java.util.Collection;

/**
 * List checks.
 */
public final class ListUtils {

    private ListUtils() {
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
