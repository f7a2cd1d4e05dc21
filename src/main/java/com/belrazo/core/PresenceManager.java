/*
 * Tracks presence for the signed-in user and for others, and stores the user's presence templates
 * as a JSON-encoded user tag. A status listener on the presence service forwards the self entry of
 * each incoming batch to presence listeners and the whole batch to batch listeners. A tag listener
 * watches the MXPRESENCE_TEMPLATES tag and pushes parsed templates to template listeners. The
 * connected flag, set at construction and by onNetworkState, decides whether queries about the
 * self user return the fixed offline presence instead of server data. The constructor registers
 * both listeners, and release removes them.
 */
package com.belrazo.core;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor.PresenceInfo;
import com.belrazo.binder.model.interactor.PresenceInteractorImpl;
import com.belrazo.binder.model.interactor.UserTag;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PresenceManager {
    private static final String logTag = "PresenceManager";

    private final String selfUserId;
    /**
     * Fixed presence reported for the self user while disconnected, built once with status 300 and
     * zero times.
     */
    private final PresenceInteractor.PresenceInfo selfPresence;
    private final PresenceInteractor presenceService;
    private final MyProfileInteractor tagService;
    /**
     * After construction, changed only by onNetworkState; read by fetchStatus and refreshStatuses.
     */
    private boolean connected;

    /**
     * ArraySet makes registering the same listener twice a no-op.
     */
    private final Set<PresenceListener> presenceListeners = new ArraySet<>();
    private final Set<BatchListener> batchListeners = new ArraySet<>();
    private final Set<TemplateListener> templateListeners = new ArraySet<>();

    private final PresenceInteractor.StatusListener statusListener = new PresenceInteractor.StatusListener() {
        @Override
        public void onPresenceUpdated(List<PresenceInfo> presenceInfos) {
            // Only the first entry for the self user is forwarded to presence listeners. Batch
            // listeners get every entry, self included, whether or not one matched.
            for (PresenceInfo info : presenceInfos) {
                if (!info.userId.equals(selfUserId)) {
                    continue;
                }

                Log.d(logTag, "Self presence status updated: " + info);
                for (PresenceListener listener : presenceListeners) {
                    listener.onPresenceChanged(info);
                }
                break;
            }

            for (BatchListener listener : batchListeners) {
                listener.onPresenceBatch(presenceInfos);
            }
        }
    };

    /**
     * All three events are ignored unless the tag key is MXPRESENCE_TEMPLATES. A deleted tag is
     * reported as an empty template list.
     */
    private final MyProfileInteractor.TagListener tagListener = new MyProfileInteractor.TagListener() {
        private void notifyTemplateListeners(List<PresenceTemplate> templates) {
            for (TemplateListener templateListener : templateListeners) {
                templateListener.onTemplatesChanged(templates);
            }
        }

        @Override
        public void onTagUpdated(UserTag tag) {
            if (! "MXPRESENCE_TEMPLATES".equals(tag.getKey())) { // not care
                return;
            }

            notifyTemplateListeners(PresenceTemplate.parseList(tag.getValue()));
        }

        @Override
        public void onTagAdded(UserTag tag) {
            if (! "MXPRESENCE_TEMPLATES".equals(tag.getKey())) { // not care
                return;
            }

            notifyTemplateListeners(PresenceTemplate.parseList(tag.getValue()));
        }

        @Override
        public void onTagDeleted(UserTag tag) {
            if (! "MXPRESENCE_TEMPLATES".equals(tag.getKey())) { // not care
                return;
            }

            notifyTemplateListeners(Collections.<PresenceTemplate>emptyList());
        }
    };

    public static final class PresenceTemplate {
        public final int status;
        public final String title;
        public final String description;

        public PresenceTemplate(int status, String title, String description) {
            this.status = status;
            this.title = title;
            this.description = description;
        }

        /**
         * Entries lacking either status or title are skipped, and a missing description becomes an
         * empty string. On malformed JSON, the entries parsed before the error are returned, or an
         * empty list if the text is not an array.
         */
        private static List<PresenceTemplate> parseList(String json) {
            List<PresenceTemplate> retArr = new ArrayList<>();

            try {
                JSONArray jsonArr = new JSONArray(json);
                for (int i = 0; i < jsonArr.length(); ++i) {
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    if (jsonObj.has("status") && jsonObj.has("title")) {
                        retArr.add(new PresenceTemplate(jsonObj.getInt("status"), jsonObj.getString("title"), jsonObj.optString("description")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return retArr;
        }

        /**
         * Inverse of parseList. description is written only when non-empty, and parseList reads it
         * back as an empty string.
         */
        private static String toJson(List<PresenceTemplate> templates) {
            JSONArray jsonArr = new JSONArray();
            try {
                for (PresenceTemplate template : templates) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("status", template.status);
                    jsonObj.put("title", template.title);
                    if (!TextUtils.isEmpty(template.description)) {
                        jsonObj.put("description", template.description);
                    }
                    jsonArr.put(jsonObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonArr.toString();
        }

        /**
         * Status 400 is the only value treated as an error.
         */
        public boolean isError() {
            return status == 400;
        }
    }

    /**
     * selfUserId comes from client.getDeviceId(), and every later self check compares against it.
     */
    PresenceManager(BinderSdk client, MyProfileInteractor tagService) {
        selfUserId = client.getDeviceId();
        connected = client.getConnectionState() == BinderSdk.ConnectionState.CONNECTED;
        selfPresence = new PresenceInfo(selfUserId, 300, 0L, 0L, "", false, 0L, false, 0L);

        presenceService = new PresenceInteractorImpl(client);
        presenceService.addStatusListener(statusListener);

        this.tagService = tagService;
        this.tagService.addTagListener(tagListener);
    }

    /**
     * Returns the first tag with the templates key among the profile's current tags, or null if
     * there is none.
     */
    private UserTag findTemplatesTag() {
        List<UserTag> tags = tagService.getTags();
        for (UserTag tag : tags) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Undoes the constructor's registrations, cleans up the presence service and drops every
     * registered listener.
     */
    void release() {
        presenceService.removeStatusListener(statusListener);
        presenceService.cleanup();
        tagService.removeTagListener(tagListener);

        presenceListeners.clear();
        batchListeners.clear();
        templateListeners.clear();
    }

    /**
     * Reads the current tag value on each call. When there is no tag, a new empty mutable list is
     * returned.
     */
    public List<PresenceTemplate> getTemplates() {
        UserTag tag = findTemplatesTag();
        if (tag != null) {
            return PresenceTemplate.parseList(tag.getValue());
        }
        return new ArrayList<>();
    }

    /**
     * Stores the state first, so later queries see it even when no presence listener is
     * registered. On reconnect, the self status is fetched from the server and query errors are
     * dropped. On disconnect, listeners get selfPresence at once.
     */
    void onNetworkState(boolean connected) {
        Log.d(logTag, "onNetworkStateUpdated: " + connected);
        this.connected = connected;
        if (presenceListeners.isEmpty()) {
            return;
        }

        if (connected) {
            UserEntity2 user = new UserEntity2(selfUserId, null);
            fetchStatus(user, new Callback<PresenceInfo>() {
                @Override
                public void onCompleted(PresenceInfo presenceInfo) {
                    for (PresenceListener listener : presenceListeners) {
                        listener.onPresenceChanged(presenceInfo);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {}
            });
        } else {
            for (PresenceListener listener : presenceListeners) {
                listener.onPresenceChanged(selfPresence);
            }
        }
    }

    public interface BatchListener {
        void onPresenceBatch(Collection<PresenceInfo> presences);
    }

    public interface PresenceListener {
        void onPresenceChanged(PresenceInfo presence);
    }

    public interface TemplateListener {
        void onTemplatesChanged(List<PresenceTemplate> templates);
    }

    /**
     * With a null callback the query is still sent, but its result is discarded. Offline queries
     * for the self user answer synchronously with selfPresence. Only the first result is passed
     * on; an empty result is logged and the callback is not invoked.
     */
    public void fetchStatus(UserEntity2 user, final Callback<PresenceInfo> callback) {
        Callback<List<PresenceInfo>> piCallback = null;
        if (callback != null) {
            if (!connected && TextUtils.equals(selfUserId, user.getUserId())) {
                callback.onCompleted(selfPresence);
                return;
            }

            piCallback = new Callback<List<PresenceInfo>>() {
                @Override
                public void onCompleted(List<PresenceInfo> presenceInfos) {
                    if (presenceInfos.isEmpty()) {
                        Log.w(logTag, "User({}) presence status query result empty!", user.getUserId());
                    } else {
                        PresenceInfo info = presenceInfos.get(0);
                        Log.d(logTag, "User({}) presence status query result: {}", user.getUserId(), info);
                        callback.onCompleted(presenceInfos.get(0));
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    callback.onError(errCode, errMsg);
                }
            };
        }
        presenceService.queryPresences(Collections.singletonList(user.getUserId()), piCallback);
    }

    public <T extends UserEntity2> void refreshStatuses(List<T> users, final Callback<Void> callback) {
        Log.d(logTag, "query, users size = {}", users != null ? users.size() : 0);

        // Keyed by user id, so for repeated ids the last object wins and only it receives the
        // status. Null users and users without an id are skipped.
        final Map<String, T> map = new HashMap<>();
        for (T user : users) {
            if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                map.put(user.getUserId(), user);
            }
        }
        presenceService.queryPresences(map.keySet(), new Callback<List<PresenceInfo>>() {
            @Override
            public void onCompleted(List<PresenceInfo> presenceInfos) {
                for (PresenceInfo pi : presenceInfos) {
                    UserEntity2 user = map.get(pi.userId);
                    // Results for ids not in the map are ignored. While offline, the self user
                    // gets selfPresence.status regardless of what the server returned.
                    if (user != null) {
                        if (!connected && TextUtils.equals(selfUserId, user.getUserId())) {
                            user.setPresenceStatus(selfPresence.status);
                        } else {
                            user.setPresenceStatus(pi.status);
                        }
                    }
                }
                map.clear();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Uses the same deduplication as refreshStatuses, but the raw results go to the callback. No
     * user object is changed, and there is no offline substitution for the self user.
     */
    public <T extends UserEntity2> void queryStatuses(List<T> users, final Callback<List<PresenceInfo>> callback) {
        Log.d(logTag, "query, users size = {}", users != null ? users.size() : 0);

        final Map<String, T> map = new HashMap<>();
        for (T user : users) {
            if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                map.put(user.getUserId(), user);
            }
        }
        presenceService.queryPresences(map.keySet(), new Callback<List<PresenceInfo>>() {
            @Override
            public void onCompleted(List<PresenceInfo> presenceInfos) {
                map.clear();

                if (presenceInfos.isEmpty()) {
                    Log.w(logTag, "Users({}) presence status query result empty!", users);
                }
                if (callback != null) {
                    callback.onCompleted(presenceInfos);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    public void addTemplateListener(TemplateListener listener) {
        templateListeners.add(listener);
    }

    public void addBatchListener(BatchListener listener) {
        batchListeners.add(listener);
    }

    public void addPresenceListener(PresenceListener listener) {
        presenceListeners.add(listener);
    }

    /**
     * Sends zero start and end times, presence -1 and an empty reason through the same service
     * call that updateSelfPresence uses.
     */
    public void clearSelfPresence(Callback<Void> callback) {
        presenceService.updatePresence(0L, 0L, -1, "", callback);
    }

    public void updateSelfPresence(long startTime, long endTime, int presence, String reason, Callback<Void> callback) {
        presenceService.updatePresence(startTime, endTime, presence, reason, callback);
    }

    public void removeTemplateListener(TemplateListener listener) {
        templateListeners.remove(listener);
    }

    public void removeBatchListener(BatchListener listener) {
        batchListeners.remove(listener);
    }

    public void removePresenceListener(PresenceListener listener) {
        presenceListeners.remove(listener);
    }

    /**
     * Replaces the whole template list: updates the existing tag if one is found, otherwise
     * creates it. This method does not notify template listeners itself.
     */
    public void saveTemplates(List<PresenceTemplate> templates, Callback<Void> callback) {
        UserTag tag = findTemplatesTag();
        String jsonValue = PresenceTemplate.toJson(templates);
        if (tag != null) {
            tagService.updateUserTag(tag, jsonValue, callback);
        } else {
            tagService.createUserTag("MXPRESENCE_TEMPLATES", jsonValue, callback);
        }
    }

    /**
     * Goes through setPresence, a separate service call from the updatePresence used by the
     * self-presence methods.
     */
    public void setStatus(int status, String summary, String description, Callback<Void> callback) {
        presenceService.setPresence(status, summary, description, callback);
    }
}
