/*
 * Caches the user's conversations as UserBinder entries in one map keyed by board id, and lets the
 * CacheBase machinery keep that map current. createRequest asks for the timeline with the
 * "is_meet" property and extractItems takes the "boards" array. applyFullSync then replaces the
 * map, or applyDelta patches it. findRelationConversations sends a separate relation request and
 * maps each returned user id to those of its boards that are already cached, so its answer depends
 * on what the cache holds when the reply is handled.
 */
package com.belrazo.core;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ConversationCache extends CacheBase<UserBinder> {
    /**
     * Keyed by UserBinder.getBoardId() after parsing. parseBoard sets that id from "real_board_id"
     * when the field is present.
     */
    private final HashMap<String, UserBinder>    entries = new HashMap<String, UserBinder>();

    ConversationCache(final BinderSdk sdk) {
        super(sdk);

        tag = ConversationCache.class.getSimpleName();

        initialize(null);
    }

    /**
     * Builds a conversation from one board item, or returns null when "id" is empty. "board_id"
     * goes to the inner board id and "real_board_id" to the board id, each only when non-empty, so
     * an item without them keeps whatever the constructor set. "is_meet" is applied only when the
     * key is present.
     */
    private static UserBinder parseBoard(JsonData board, String currentUserId) {
        final String boardId = board.getString("id");
        if (TextUtils.isEmpty(boardId)) {
            return null;
        } else {
            final UserBinder conversation = new UserBinder(currentUserId, boardId);
            final String realBoardId = board.getString("board_id");
            if (!TextUtils.isEmpty(realBoardId)) {
                conversation.setInnerBoardId(realBoardId);
            }

            final String id = board.getString("real_board_id");
            if (!TextUtils.isEmpty(id)) {
                conversation.setBoardId(id);
            }

            if (board.has("is_meet")) {
                conversation.setMeet(board.getBoolean("is_meet"));
            }
            return conversation;
        }
    }

    @Override
    protected ApiRequest createRequest() {
        final ApiRequest req = new ApiRequest("RETRIEVE_TIMELINE_V1");
        req.setObjectId(sdk.getDeviceId());

        // Lists "is_meet" as a requested property; parseBoard reads that field when it is present
        // on a board.
        final ArrayList<String> props = new ArrayList<>();
        props.add("is_meet");
        req.putData("properties", props);

        return req;
    }

    @Override
    protected Collection<UserBinder> getItems() {
        // Returns a new list, so callers can iterate it while a later sync changes the map.
        return new ArrayList<>(entries.values());
    }

    @Override
    protected void clearCache() {
        entries.clear();
    }

    @Override
    protected Collection<JsonData> extractItems(JsonData data) {
        Collection<JsonData> items = null;
        // Missing data or a missing "boards" array yields an empty list rather than null.
        if (null != data) {
            items = data.getObjectList("boards");
        }
        if (null == items) {
            items = Collections.emptyList();
        }
        return items;
    }

    @Override
    protected Collection<UserBinder> applyFullSync(final Collection<JsonData> items) {
        // Cleared first, so boards missing from the reply are dropped. Two items with the same
        // board id leave only the later one.
        entries.clear();
        for (final JsonData item : items) {
            final UserBinder entry = parseBoard(item, sdk.getDeviceId());
            if (null == entry) {
                continue;
            }
            final String boardId = entry.getBoardId();
            entries.put(boardId, entry);
        }
        return new ArrayList<>(entries.values());
    }

    @Override
    protected void applyDelta(final Collection<JsonData> items,
                              final Collection<UserBinder> added,
                              final Collection<UserBinder> updated,
                              final Collection<UserBinder> removed) {
        for (final JsonData item : items) {
            final UserBinder entry = parseBoard(item, sdk.getDeviceId());
            if (null == entry) {
                continue;
            }

            // Uses the board id, the same key applyFullSync uses, so deltas match entries that
            // came from a full sync.
            final String itemId = entry.getBoardId();
            final UserBinder cachedItem = entries.get(itemId);

            // For ADD or UPDATE, an unknown id is inserted and reported as added. A known id
            // has its cached object replaced by the parsed entry, which is reported as updated.
            // DELETE of an unknown id and any other operation are ignored.
            final String action = item.getString("operation");
            if ("ADD".equals(action) || "UPDATE".equals(action)) {
                if (null == cachedItem) {
                    entries.put(itemId, entry);
                    added.add(entry);
                } else {
                    entries.put(itemId, entry);
                    updated.add(entry);
                }
            } else if ("DELETE".equals(action)) {
                if (null != cachedItem) {
                    entries.remove(itemId);
                    removed.add(cachedItem);
                }
            }
        }
    }

    Map<String, Collection<UserBinder>> findRelationConversations(Collection<String> userIds) {
        // Sized at twice the requested user count. Entries are added only by the callback below.
        final Map<String, Collection<UserBinder>> result = new ArrayMap<>(userIds.size() * 2);

        final ApiRequest request = new ApiRequest("GET_RELATION_BINDER");
        // Each call gets a fresh random request id.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getDeviceId());
        request.putData("user_ids", userIds);

        Log.d(tag, "findRelationConversations, req={}", request);

        // The result map is returned as soon as execute returns. It holds entries at that point
        // only if execute ran the callback before returning; otherwise it fills in when the
        // callback runs.
        sdk.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                // A failed response, missing data or a missing "users" array leaves the result
                // empty.
                if (!response.isSuccess()) {
                    return;
                }

                final JsonData data = response.getData();
                if (null == data) {
                    return;
                }

                final Collection<JsonData> users = data.getObjectList("users");
                if (null == users) {
                    return;
                }

                for (final JsonData user : users) {
                    final String userId = user.getString("user_id");
                    // Users without an id or without any boards get no key in the result.
                    if (TextUtils.isEmpty(userId)) {
                        continue;
                    }

                    final Collection<JsonData> boards = user.getObjectList("boards");
                    if (null == boards || boards.isEmpty()) {
                        continue;
                    }

                    final Collection<UserBinder> conversations = new ArrayList<>(boards.size());
                    for (final JsonData board : boards) {
                        // Boards are matched by "real_board_id", the same field parseBoard uses
                        // for the cache key.
                        final String boardId = board.getString("real_board_id");
                        if (TextUtils.isEmpty(boardId)) {
                            continue;
                        }

                        // only boards already present in the local cache are returned
                        final UserBinder entry = entries.get(boardId);
                        if (null != entry) {
                            conversations.add(entry);
                        }
                    }

                    // A user whose boards are all uncached is left out, not mapped to an empty
                    // collection. For example, a user with boards A and B, where only B is cached,
                    // maps to [B].
                    if (!conversations.isEmpty()) {
                        result.put(userId, conversations);
                    }
                }
            }
        });

        return result;
    }
}
