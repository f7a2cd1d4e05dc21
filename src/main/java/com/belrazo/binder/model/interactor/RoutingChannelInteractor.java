/*
 * Keeps a cache of routing channel entities for one group, fills it from list responses and pushed
 * updates, and reports them through callbacks and a single listener. searchContacts must run
 * first, because it stores the group id that loadContacts and loadRecentContacts need, plus the
 * listener. loadContacts opens a subscription whose pushed updates reach the listener, while
 * loadRecentContacts makes a one-time request whose result goes to the callback. Both paths look
 * entities up in channelsById, so each channel id maps to one ContactEntity until cleanup clears
 * the cache and ends the subscription.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.ContactEntity;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.BinderSdk.ErrorCallback;
import com.belrazo.isdk.BinderSdk.ResultCallback;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.isdk.json.JsonResponse.ResponseCode;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * To interact with the routing channels.
 */
public class RoutingChannelInteractor implements UserListInteractor {
    private static final String LOG_TAG = "RoutingChannelInteractor";

    private BinderSdk apiClient;
    /**
     * Id of the open subscription; set by loadContacts and cleared by unsubscribe.
     */
    private String requestId;
    /**
     * Group whose channels are loaded; set only by searchContacts, and used as the org id of
     * channels created from pushed ADD updates.
     */
    private String groupId;

    /**
     * Cache from channel id to entity, shared by both parsers so that a repeated id yields the
     * same object; cleared by cleanup.
     */
    private Map<String, ContactEntity> channelsById = new HashMap<>();

    public RoutingChannelInteractor() {
        this.apiClient = AccountProvider.getBinderSdk();
    }

    /**
     * A null response is logged and dropped without calling the callback at all. On SUCCESS the
     * callback gets one entity per routing_channels entry, or an empty list, reusing cached
     * entities and caching new ones. Any other status becomes onError.
     */
    private void parseRoutingChannels(JsonResponse resp, Callback<List<ContactEntity>> callback) {
        if (resp == null) {
            Log.w(LOG_TAG, "no response");
            return;
        }
        if (resp.getStatus() == ResponseCode.SUCCESS) {
            List<ContactEntity> newChannels = new ArrayList<>();
            JsonData recData = resp.getData();
            if (null != recData) {
                List<JsonData> channels = recData.getObjectList("routing_channels");
                if (channels != null && !channels.isEmpty()) {
                    for (JsonData jsonChannel : channels) {
                        String channelId = jsonChannel.getString("id");
                        ContactEntity logicChannel = channelsById.get(channelId);
                        if (logicChannel == null) {
                            logicChannel = new ContactEntity();
                            // New entities here take their org id from MyProfileInteractorImpl,
                            // whereas handleChannelUpdates uses groupId.
                            logicChannel.setOrgId(MyProfileInteractorImpl.getInstance().getOrgId());
                            logicChannel.setId(channelId);
                            channelsById.put(channelId, logicChannel);
                        }
                        newChannels.add(logicChannel);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(newChannels);
            }
        } else { // invalid response
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies a batch of pushed changes to the cache. Null and non-SUCCESS responses are ignored,
     * and any operation other than ADD, UPDATE or DELETE is skipped.
     */
    private void handleChannelUpdates(JsonResponse resp) {
        if (resp == null) {
            Log.w(LOG_TAG, "no response");
            return;
        }
        if (resp.getStatus() == ResponseCode.SUCCESS) {
            List<ContactEntity> addedChannels = null;
            List<ContactEntity> updatedChannels = null;
            List<ContactEntity> removedChannels = null;
            JsonData recData = resp.getData();
            if (null != recData) {
                List<JsonData> channelUpdates = recData.getObjectList("routing_channels");
                if (channelUpdates != null && !channelUpdates.isEmpty()) {
                    for (JsonData jsonChannel : channelUpdates) {
                        String channelId = jsonChannel.getString("id");
                        String operation = jsonChannel.getString("operation");
                        if ("ADD".equals(operation)) {
                            ContactEntity logicChannel = channelsById.get(channelId);
                            if (logicChannel == null) {
                                logicChannel = new ContactEntity();
                                logicChannel.setOrgId(groupId);
                                logicChannel.setId(channelId);
                                channelsById.put(channelId, logicChannel);
                            }
                            if (addedChannels == null) {
                                addedChannels = new ArrayList<>();
                            }
                            addedChannels.add(logicChannel);
                        } else if ("UPDATE".equals(operation)) {
                            // Reports only channels already cached; an unknown id is ignored, not
                            // added.
                            ContactEntity logicChannel = channelsById.get(channelId);
                            if (logicChannel != null) {
                                if (updatedChannels == null) {
                                    updatedChannels = new ArrayList<>();
                                }
                                updatedChannels.add(logicChannel);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Removes the entry from the cache and reports only ids that were
                            // present.
                            ContactEntity logicChannel = channelsById.remove(channelId);
                            if (logicChannel != null) {
                                if (removedChannels == null) {
                                    removedChannels = new ArrayList<>();
                                }
                                removedChannels.add(logicChannel);
                            }
                        }
                    }
                }
            }

            // The listener gets at most one call per kind, in the order added, updated, removed,
            // and none for an empty kind. For example, ADD a, UPDATE b (not cached), DELETE a
            // gives onLoaded([a]) and then onRemoved([a]).
            if (listener != null) {
                if (addedChannels != null && !addedChannels.isEmpty()) {
                    listener.onLoaded(addedChannels);
                }
                if (updatedChannels != null && !updatedChannels.isEmpty()) {
                    listener.onUpdated(updatedChannels);
                }
                if (removedChannels != null && !removedChannels.isEmpty()) {
                    listener.onRemoved(removedChannels);
                }
            }
        }
    }

    private void unsubscribe() {
        if (!StringUtils.isEmpty(requestId)) {
            apiClient.unsubscribe(requestId);
            requestId = null;
        }
    }

    @Override
    public void loadContacts(final Callback<List<ContactEntity>> callback) {
        Log.i(LOG_TAG, "subscribe");
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }
        // Any earlier subscription is closed before a new id is made, so at most one is open per
        // instance.
        unsubscribe();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The handler is registered under the new id before the request carrying that id is sent.
        // onComplete passes pushed changes to the listener, and onFailure responses are parsed
        // into the caller's list callback.
        apiClient.subscribe(requestId, new ErrorCallback(){

            @Override
            public void onComplete(JsonResponse data, String requestId) {
                handleChannelUpdates(data);
            }

            @Override
            public void onFailure(JsonResponse status, String requestId) {
                parseRoutingChannels(status,callback);
            }

        });
        req.setRequestId(requestId);
        req.setObjectId(groupId);
        req.putData("property", "routing_channels");
        req.setSubscribe(true);

        Log.i(LOG_TAG, "subscribe(), req={}", req);
        apiClient.send(req);
    }

    @Override
    public void loadRecentContacts(final Callback<List<ContactEntity>> callback) {
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }
            return;
        }

        // One-time fetch of the same property without subscribing; requestId and any open
        // subscription are left as they are.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(groupId);
        req.putData("property", "routing_channels");

        Log.i(LOG_TAG, "retrieveChannels(), req={}", req);
        apiClient.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                parseRoutingChannels(resp, callback);
            }
        });
    }

    @Override
    public void cleanup() {
        // After this a later load starts with an empty cache, and pushed changes reach no listener
        // until searchContacts runs again.
        unsubscribe();
        this.listener = null;
        channelsById.clear();
    }

    private UserListInteractor.ContactListener listener;

    @Override
    public void searchContacts(String key, ContactListener listener) {
        // Only stores the key as the group id, along with the listener; no request is sent here.
        this.groupId = key;
        this.listener = listener;
    }


}
