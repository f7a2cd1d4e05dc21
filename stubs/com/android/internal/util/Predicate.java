package com.android.internal.util;

/*
 * Stand-in for an internal interface of older Android platforms that the crash-report library
 * (ACRA 4.9.2) uses to read the process name; Android 15, the platform the app runs on here, no
 * longer has it.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
