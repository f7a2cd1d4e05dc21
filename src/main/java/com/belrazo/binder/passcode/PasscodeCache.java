/*
 * Caches, per binder id, the passcode last entered for a protected binder, along with a timestamp
 * and a verified flag. The entries live in a static list shared by every instance, so a new
 * PasscodeCache for the same binder finds earlier entries. A passcode is served only while its
 * entry was stamped within the last five minutes. savePasscode and refreshTimestamp restamp an
 * entry, and setVerified swaps it for a new one. Most methods return early for a null or
 * unprotected binder.
 */
package com.belrazo.binder.passcode;

import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.interactor.ItemInteractor;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PasscodeCache {

    private static final String TAG = "PasscodeCache";

    /**
     * Static, and created only by the first savePasscode call for a protected binder; until then
     * lookups yield null or false.
     */
    private static List<PasscodeCacheEntry> cachedEntries;

    private AgentFile binder;
    private ItemInteractor interactor;

    public PasscodeCache(AgentFile binder, ItemInteractor interactor) {
        this.binder = binder;
        this.interactor = interactor;
    }

    /**
     * Returns false for an unprotected binder. When the cached value is empty, or binder is
     * null, the interactor deletes the item, the entry is cleared and true is returned. Otherwise
     * the cached passcode is re-sent, its timestamp renewed and false returned.
     */
    public boolean tryUnlock() {
        if (binder != null && !binder.isPasscodeProtected()) {
            return false;
        }

        String cached = getCachedPasscode();
        if (binder != null) {
            if (StringUtils.isEmpty(cached)) {
                interactor.deleteItem(binder);
                savePasscode(null);
                return true;
            } else {
                interactor.renameItem(binder, cached);
                refreshTimestamp();
            }
        } else {
            interactor.deleteItem(binder);
            savePasscode(null);
            return true;
        }

        return false;
    }

    public String getCachedPasscode() {
        if (cachedEntries == null || binder == null) {
            return null;
        }

        if (!binder.isPasscodeProtected()) {
            return null;
        }

        PasscodeCacheEntry entry = findCacheEntry();
        if (entry == null) {
            return null;
        }

        // Example: an entry stamped at 1,000,000 ms is still served at 1,300,000, because the
        // difference of 300000 is not greater than the limit. At 1,300,001 it returns null. An
        // expired entry stays in the list.
        long lastExpire = entry.getTimestamp();
        long now = System.currentTimeMillis();

        Log.d(TAG, (now - lastExpire) + " millsencond past since last operation");
        // a cached passcode expires after five minutes without use
        if (now - lastExpire > 300000L) {
            return null;
        }

        return entry.getPasscode();
    }

    /**
     * Scans the list linearly for the entry whose binderId equals this binder's id and returns
     * null when none matches. Callers must already have checked that binder and cachedEntries are
     * non-null, because neither is checked here.
     */
    public PasscodeCacheEntry findCacheEntry() {
        String id = binder.getBinderId();
        PasscodeCacheEntry target = null;
        for (PasscodeCacheEntry entry : cachedEntries) {
            if (entry.getBinderId().equals(id)) {
                target = entry;
                break;
            }
        }

        return target;
    }

    /**
     * For a protected binder, the result is the entry's verified flag, and false when no entry
     * exists or nothing is cached yet. An unprotected binder yields true and a null binder false.
     */
    public boolean isPasscodeRequired() {
        if (binder == null) {
            return false;
        }

        if (!binder.isPasscodeProtected()) {
            return true;
        }

        if (cachedEntries == null) {
            return false;
        }

        PasscodeCacheEntry entry = findCacheEntry();
        if (entry == null) {
            return false;
        }

        return entry.isVerified();
    }

    /**
     * Ignored for a null or unprotected binder. When passcode is empty, the entry is removed.
     * Otherwise it is created or updated and restamped. An existing entry keeps its verified flag,
     * and a new one starts unverified.
     */
    public void savePasscode(String passcode) {
        if (binder == null) {
            return;
        }

        if (!binder.isPasscodeProtected()) {
            return;
        }

        if (null == cachedEntries) {
            cachedEntries = new ArrayList<>();
        }

        String id = binder.getBinderId();
        PasscodeCacheEntry entry = findCacheEntry();
        if (StringUtils.isEmpty(passcode)) {
            if (entry != null) {
                cachedEntries.remove(entry);
            }
        } else {
            if (entry == null) {
                entry = new PasscodeCacheEntry();
            }

            entry.setBinderId(id);
            entry.setPasscode(passcode);
            entry.setTimestamp(System.currentTimeMillis());

            // PasscodeCacheEntry keeps identity equals, so this is a reference check: a found
            // entry is updated in place and only a new one is appended.
            if (!cachedEntries.contains(entry)) {
                cachedEntries.add(entry);
            }
        }
    }

    /**
     * Restarts the five-minute window from now without touching the passcode or the flag.
     */
    public void refreshTimestamp() {
        if (cachedEntries == null || binder == null) {
            return;
        }

        if (!binder.isPasscodeProtected()) {
            return;
        }

        PasscodeCacheEntry entry = findCacheEntry();
        if (entry == null) {
            return;
        }

        entry.setTimestamp(System.currentTimeMillis());
    }

    /**
     * Replaces the entry with a new object that has the same id and passcode, the given flag and a
     * fresh timestamp. The replacement goes to the end of the list, and a caller still holding the
     * old object no longer sees later changes.
     */
    public void setVerified(boolean flag) {
        if (cachedEntries == null || binder == null) {
            return;
        }

        if (!binder.isPasscodeProtected()) {
            return;
        }

        PasscodeCacheEntry entry = findCacheEntry();
        if (entry == null) {
            return;
        }

        PasscodeCacheEntry updateEntry = new PasscodeCacheEntry();
        updateEntry.setBinderId(entry.getBinderId());
        updateEntry.setTimestamp(System.currentTimeMillis());
        updateEntry.setPasscode(entry.getPasscode());
        updateEntry.setVerifiedFlag(flag);
        cachedEntries.remove(entry);
        cachedEntries.add(updateEntry);
    }
}
