/*
 * Scope of a contact load or search: all, internal or clients.
 */
package com.belrazo.mepsdk.binderlist;

public enum ContactFilter {
    ALL,
    EXTERNAL,
    INTERNAL
}
