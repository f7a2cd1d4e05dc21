/*
 * Keeps an insertion-ordered cache of organization members, filled by paged SEARCH_ORG_MEMBER
 * requests, and also runs keyword and id lookups that bypass the cache. requestMembers sends one
 * page request and turns the group_users rows into Contact objects plus the sequence to resume
 * from. retrievePage either rebuilds the cache from the start or appends the next page, while
 * search and findMembersByIds answer callers without touching the cache. The first page is fetched
 * on construction when the session is ready, otherwise once the session reports a logged-in state
 * while the cache is still empty. listCached reads only what earlier pages stored, and release
 * unregisters the session listener and empties the cache.
 */
package com.belrazo.core;

import android.text.TextUtils;

import com.belrazo.binder.common.util.ListUtils;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

final class OrgMemberCache {
    private static final String logTag = "OrgMemberCache";

    private final BinderSdk client;
    private final SessionManager session;
    private final CacheState cache;

    /**
     * Starts the initial load once login is reported. The emptiness check keeps repeated ready
     * events from reloading a cache that already holds members. The listener stays registered
     * until release.
     */
    private final SessionManager.ReadyListener sessionListener = new SessionManager.ReadyListener() {
        @Override
        public void onReady(boolean loggedIn) {
            if (loggedIn && cache.users.isEmpty()) {
                retrievePage(null, 0, null);
            }
        }
    };

    /**
     * Result of one page request: the converted users, the sequence for the next page (null when
     * the page was not full), and the number of rows the server returned.
     */
    private interface PageCallback {
        void onSuccess(List<UserEntity2> users, Long nextSequence, int rawCount);

        void onError(int errorCode, String errorDesc);
    }

    /**
     * Shared by retrievePage and listCached. users is keyed by keyOf and keeps insertion order, so
     * listCached returns members in the order pages placed them. nextSequence and hasMore mirror
     * the last page's result, and totalCount sums the returned rows since the last clear.
     */
    private final class CacheState {
        final LinkedHashMap<String, UserEntity2> users = new LinkedHashMap<>();
        long nextSequence = 0L;
        boolean hasMore = true;

        int totalCount = 0;

        /**
         * Restores the empty-cache state, with hasMore back to true, the same as before any page
         * has loaded.
         */
        void clear() {
            users.clear();
            nextSequence = 0L;
            hasMore = true;
            totalCount = 0;
        }
    }

    OrgMemberCache(BinderSdk client, RelationCache relationCache) {
        cache = new CacheState();

        this.client = client;
        this.session = SessionManager.getInstance();

        // If the session is not ready yet, the load is deferred to sessionListener, which also
        // requires that login succeeded.
        if (session.isReady()) {
            retrievePage(null, 0, null);
        } else {
            session.addReadyListener(sessionListener);
        }
    }

    /**
     * Picks the cache key: the user id, falling back to the email and then to the unique id, so
     * members without an id still get a key. Two users with the same fallback value share one
     * cache slot.
     */
    private static String keyOf(UserEntity2 user) {
        String key = user.getUserId();
        if (!TextUtils.isEmpty(key)) {
            return key;
        }

        key = user.getEmail();
        if (!TextUtils.isEmpty(key)) {
            return key;
        }

        return user.getUniqueId();
    }

    /**
     * Asks for at most pageSize members starting at startSequence, using the current profile's org
     * id as the object. Missing data or an empty group_users list is reported as success with no
     * users, a null next sequence and a raw count of 0.
     */
    private void requestMembers(String keyword, final long startSequence, final int pageSize, final PageCallback callback) {
        final String orgId = MyProfileInteractorImpl.getInstance().getOrgId();

        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(orgId);
        request.putData("keyword", keyword);
        request.putData("start", startSequence);
        request.putData("limit", pageSize);
        request.putData("filter_internal", Boolean.TRUE);
        request.putData("include_relation_user", Boolean.TRUE);

        Log.d(logTag, "searchGroupMembers: req={}", request);
        final long sTimestamp = System.currentTimeMillis();
        client.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                Log.d(logTag, "request takes {}ms", System.currentTimeMillis() - sTimestamp);
                if (!resp.isSuccess()) {
                    Log.i(logTag, "searchGroupMembers failed: code={}, msg={}", resp.getErrorCode(), resp.getErrorDescription());
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }

                JsonData data = resp.getData();
                if (data == null) {
                    Log.i(logTag, "searchGroupMembers successfully but data absent", resp);
                    callback.onSuccess(Collections.<UserEntity2>emptyList(), null, 0);
                    return;
                }

                List<JsonData> groupUsers = data.getObjectList("group_users");
                if (ListUtils.isEmpty(groupUsers)) {
                    Log.i(logTag, "searchGroupMembers successfully: empty data", resp);
                    callback.onSuccess(Collections.<UserEntity2>emptyList(), null, 0);
                    return;
                }

                int rawCount = groupUsers.size();

                List<UserEntity2> users = new ArrayList<>(groupUsers.size());
                Long nextSequence = null;
                int i = 0;
                // Only the row at position pageSize sets nextSequence, so a short page leaves it
                // null and ends paging. Example: with pageSize 100, a page of 100 rows gives the
                // sequence of the 100th contact, while a page of 57 rows gives null.
                for (JsonData user : groupUsers) {
                    String userId = user.getString("id");

                    Contact contact = new Contact(orgId, userId);
                    users.add(contact);

                    ++i;
                    if (i == pageSize) {
                        nextSequence = contact.getSequence();
                    }
                }
                callback.onSuccess(users, nextSequence, rawCount);
            }
        });
    }

    /**
     * Stops the deferred initial load and drops all cached members and paging state.
     */
    void release() {
        session.removeReadyListener(sessionListener);
        cache.clear();
    }

    /**
     * A startSequence of 0 or less rebuilds the cache from the top, and a positive one appends the
     * 100 members after that sequence. A refresh asks for max(totalCount + 1, 1000) rows so one
     * request covers everything held before: with totalCount 1500 the limit is 1501, and with 20
     * it is 1000. The filter only trims what the listener receives; every returned member is
     * cached.
     */
    void retrievePage(ContactManager.ContactFilter filter, final long startSequence, final ContactManager.ContactListener listener) {
        boolean stale;
        int pageSize;

        if (startSequence <= 0) {
            stale = true;

            if (cache.users.isEmpty()) { // first time
                Log.d(logTag, "retrieve pages for cache at first time...");
                pageSize = 1000;
            } else {
                Log.d(logTag, "refresh existing pages...");
                pageSize = Math.max(cache.totalCount + 1, 1000);
            }
        } else {
            stale = false;
            pageSize = 100;

            Log.d(logTag, "retrieve next page...");
        }

        final boolean refresh = stale;
        final int limit = pageSize;

        requestMembers("", startSequence, pageSize, new PageCallback() {
            @Override
            public void onSuccess(List<UserEntity2> users, Long nextSequence, int rawCount) {
                List<UserEntity2> outUsers = new ArrayList<>(users.size());

                // On refresh, members go into a new map so rows the server no longer returns drop
                // out. On append, the live cache map is used directly.
                LinkedHashMap<String, UserEntity2> newUsers;
                if (refresh) {
                    newUsers = new LinkedHashMap<>(users.size());
                } else {
                    newUsers = cache.users;
                }

                for (UserEntity2 user : users) {
                    String key = keyOf(user);
                    // Removing before putting keeps the existing cached instance while moving its
                    // key to the end of the order. In append mode put therefore never finds an
                    // earlier entry, so the duplicate log fires only when a single refresh
                    // response repeats a key.
                    UserEntity2 oldUser = cache.users.remove(key);
                    if (oldUser == null) {
                        oldUser = user;
                    }
                    UserEntity2 u = newUsers.put(key, oldUser);
                    if (u != null) {
                        Log.d(logTag, "duplicated user(key={}, old={}, new={})", key, u, oldUser);
                    }

                    // The filter is tested on the freshly built object, but the listener receives
                    // the cached instance.
                    if (filter != null && !filter.matches(user)) {
                        continue;
                    } else {
                        outUsers.add(oldUser);
                    }
                }

                // clear also resets totalCount to 0, so after a refresh the sum below counts only
                // this response.
                if (refresh) {
                    cache.clear();
                    cache.users.putAll(newUsers);
                }

                cache.hasMore = nextSequence != null;
                cache.nextSequence = nextSequence == null ? 0L : nextSequence;
                // Append pages add to the running total, which sizes the next refresh request.
                cache.totalCount += rawCount;

                Log.d(logTag, "retrieve(startSequence={}, pageSize={}) success, nextSequence={}, count={}, rawCount={}, totalCount={}", startSequence, limit, nextSequence, outUsers.size(), users.size(), rawCount);
                if (listener != null) {
                    listener.onSuccess(outUsers, cache.hasMore, cache.nextSequence);
                }
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Log.d(logTag, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}", startSequence, limit, errorCode, errorDesc);
                if (listener != null) {
                    listener.onError(errorCode, errorDesc);
                }
            }
        });
    }

    /**
     * Serves a copy of the cached members in cache order without sending a request, together with
     * the paging state of the last retrievePage. listener is called directly, so it must not be
     * null.
     */
    void listCached(ContactManager.ContactFilter filter, ContactManager.ContactListener listener) {
        List<UserEntity2> users;
        Collection<UserEntity2> comingUsers = cache.users.values();
        users = new ArrayList<>(comingUsers.size());

        if (filter == null) {
            users.addAll(comingUsers);
        } else {
            for (UserEntity2 user : comingUsers) {
                if (filter.matches(user)) {
                    users.add(user);
                }
            }
        }

        listener.onSuccess(users, cache.hasMore, cache.nextSequence);
    }

    /**
     * Runs a keyword query of 100 rows from startSequence and passes the results straight through.
     * Nothing is cached, and hasMore and nextSequence come from this response alone, with
     * nextSequence 0 when there is no next page.
     */
    void search(final String keyword, final ContactManager.ContactFilter filter, final long startSequence, final ContactManager.ContactListener listener) {
        final int pageSize = 100;

        Log.d(logTag, "search(keyword={}, startSequence={}, pageSize={})...", keyword, startSequence, pageSize);
        requestMembers(keyword, startSequence, pageSize, new PageCallback(){
            @Override
            public void onSuccess(List<UserEntity2> users, Long nextSequence, int rawCount) {
                List<UserEntity2> filteredUsers;

                Log.d(logTag, "search(keyword={}, startSequence={}, pageSize={}) success, count={}, nextSequence={}, totalCount={}", keyword, startSequence, pageSize, users.size(), nextSequence, rawCount);
                if (filter == null) {
                    filteredUsers = users;
                } else {
                    filteredUsers = new ArrayList<>(users.size());
                    for (UserEntity2 user : users) {
                        if (filter.matches(user)) {
                            filteredUsers.add(user);
                        }
                    }
                }

                listener.onSuccess(filteredUsers, nextSequence != null, nextSequence == null ? 0L : nextSequence);
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Log.d(logTag, "search(keyword={}, startSequence={}, pageSize={}) failure, code={}, msg={}", keyword, startSequence, pageSize, errorCode, errorDesc);
                listener.onError(errorCode, errorDesc);
            }
        });
    }

    /**
     * Looks up specific members by id in one request, with no keyword, paging or cache. A null
     * callback returns before any request is sent, and an empty id list completes at once with an
     * empty list.
     */
    void findMembersByIds(List<String> userIds, final Callback<List<Contact>> callback) {
        if (callback == null)
            return;

        if (ListUtils.isEmpty(userIds)) {
            callback.onCompleted(Collections.<Contact>emptyList());
            return;
        }

        final String orgId = MyProfileInteractorImpl.getInstance().getOrgId();

        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(orgId);
        request.putData("user_ids", userIds);

        Log.d(logTag, "search: req={}", request);
        client.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                Log.i(logTag, "search: resp={}", resp);
                if (!resp.isSuccess()) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }

                JsonData data = resp.getData();
                if (data == null) {
                    Log.i(logTag, "searchGroupMembers successfully but data absent", resp);
                    callback.onCompleted(Collections.<Contact>emptyList());
                    return;
                }

                List<JsonData> groupUsers = data.getObjectList("group_users");
                if (ListUtils.isEmpty(groupUsers)) {
                    Log.i(logTag, "searchGroupMembers successfully: empty data", resp);
                    callback.onCompleted(Collections.<Contact>emptyList());
                    return;
                }

                List<Contact> users = new ArrayList<>(groupUsers.size());
                for (JsonData user : groupUsers) {
                    String userId = user.getString("id");

                    Contact contact = new Contact(orgId, userId);
                    users.add(contact);
                }
                callback.onCompleted(users);
            }
        });
    }
}
