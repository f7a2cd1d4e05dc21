package com.belrazo.isdk;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.isdk.core.CoreListener;
import com.belrazo.isdk.core.CoreNotifier;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;

import java.util.ArrayList;

/**
 * Main SDK interface class
 */
public interface BinderSdk {
    /**
     * Generic callback interface for async operations
     */
    interface ResultCallback {
        /**
         * The response's status comes from its code field; getStatus is null when that JSON had no
         * code, so check isSuccess or isPending rather than assuming success.
         */
        void onComplete(JsonResponse response, String requestId);
    }

    /**
     * Generic error callback interface for async operations
     */
    interface ErrorCallback extends ResultCallback {
        /**
         * Implementers must provide both methods, since this extends ResultCallback; onFailure is
         * declared separately from onComplete.
         */
        void onFailure(JsonResponse response, String requestId);
    }

    /**
     * Network change listener
     */
    interface ConnectionListener {
        /**
         * The proxy and error details use NONE for their no-error case, so read them together with
         * the new state.
         */
        void onConnectionChanged(final ConnectionState state, final ProxyErrorType pe, final ErrorType ee);
    }

    /**
     * Sdk events listener
     */
    interface SdkListener {
        void onEvent(Bundle bundle);
        void onError(int error_code, String error_message);
    }

    /**
     * Sync events listener
     */
    interface SyncListener {
        void onSyncStateChanged(SyncState state, int percent);
    }

    /**
     * Message listener
     */
    interface MessageListener {
        void onMessage(final String message);
    }

    /**
     * Bundle event listener
     */
    interface BundleListener {
        void onBundle(final Bundle bundle);
    }

    /**
     * String Result listener
     */
    interface StringResultListener {
        void onStringPair(final String fieldName, final String fieldValue);
    }

    /**
     * There are 6 type network error,  If you get one of these error, you can check the problem which come from.
     */
    enum ErrorType {
        /**
         *  SUCCESS
         */
        NONE                        (0x00),
        /**
         * Application Error
         */
        ERROR_TYPE_APPLICATION      (0x0a),
        /**
         *Network Error
         */
        ERROR_TYPE_NETWORK          (0x14),
        /**
         * Proxy Error
         */
        ERROR_TYPE_PROXY            (0x1e),
        /**
         * System Error
         */
        ERROR_TYPE_SYSTEM           (0x28),
        /**
         * Protodecoder Error
         */
        ERROR_TYPE_PROTOBUF         (0x32);

        /**
         * The code is not stored: ERROR_TYPE_NETWORK is 0x14, which is 20, but no member reads it
         * back, so only the name and ordinal identify a constant.
         */
        ErrorType(int e) {}
    }
    /**
     * There are 5 type proxy error, if the error type is ERROR_TYPE_PROXY, You can further check error code.
     */
    enum ProxyErrorType {
        /**
         * SUCCESS
         */
        NONE            (0x00),
        /**
         * Proxy Password incorrect
         */
        PROXY_PASSWD    (0x0d),
        /**
         * Proxy Connection Failed
         */
        PROXY_FAILED    (0x09),
        /**
         * Proxy Access Denied
         */
        PROXY_DENIED    (0x04),
        /**
         * other error
         */
        OTHER           (0x64);

        /**
         * The code is not stored. Declaration order is not numeric (PROXY_PASSWD is 0x0d, which is
         * 13, ahead of PROXY_FAILED at 9), so the ordinal never equals the code.
         */
        ProxyErrorType(int e) {}
    }

    /**
     * The connection state of the core.
     */
    enum ConnectionState {
        NONE,
        /**
         * connecting
         */
        CONNECTING,
        /**
         * Disconnected
         */
        DISCONNECTED,
        /**
         * Connected
         */
        CONNECTED,
        /**
         * Reconnecting
         */
        RECONNECTING,
    }

    /**
     * The network type
     *
     */
    enum NetworkType {
        /**
         * Network Disconnected
         */
        NONE    (0),
        /**
         * Network Connected by WIFI
         */
        WIFI    (1),
        /**
         * Network Connected by WAN
         */
        WAN     (2),
        /**
         * Network Connected by MOBILE
         */
        MOBILE  (3) ;
        private int value;

        /**
         * Each value matches the ordinal, 0 to 3, so reordering the constants would break that
         * match.
         */
        NetworkType(int value) {
            this.value = value;
        }

        /**
         * get the network type value
         * @return  the network type
         */
        public int getValue() {
            // The integer form of this type, for example 1 for WIFI.
            return value;
        }
    }

    /**
     * Describes the syncing state of the core
     */
    enum SyncState {
        NONE,
        OFFLINE,
        ONLINE,
        WEAK_FROM_DISK,
        SYNC_WITH_SERVER
    }

    /**
     * Set a named flag of the SDK.
     *
     * @param name  the flag name
     * @param value the flag value
     */
    void setFlag(final String name, final boolean value);

    /**
     * Init the SDK with a context and its configuration.
     *
     * @param context the application context
     * @param config  configuration of the SDK
     */
    void init(final Context context, final BinderSdkConfig config);

    /**
     * Start core.
     */
    void start();

    void connect();

    /**
     * Stop core.
     */
    void stop();

    /**
     * cleanup core.
     */
    void cleanup();

    /**
     * Checks if the session is valid or not.
     */
    boolean isValidSession(final String sessionTokenHeader);

    boolean isOnline();

    /**
     * Set system locale like "en_US", "zn_CN" ...
     *
     * @param locale  System default local
     */
    void setLocale(final String locale);

    /**
     * Set SDK net proxy config.
     *
     * @param proxyConfig The sdk net proxy config.
     */
    void setProxyConfig(BinderSdkProxyConfig proxyConfig);

    /**
     * Set access token for post API
     * @deprecated
     */
    @Deprecated
    void setAccessToken(final String accessToken, final String accessTokenType);

    /**
     * Unsubscribe calback channel for multicast message
     *
     * @param eventCategory Main type of event as the channel to be unsubscribed
     */
    void unsubscribe(final String eventCategory);

    /**
     * Subscribe calback channel for multicast message
     *
     * @param eventCategory the category string you want to be listened
     * @param listener message callback method
     */
    void subscribe(final String eventCategory, final ErrorCallback listener);

    /**
     * Set  bundle message callback method.
     *
     * @param listener message callback method
     */
    void setBundleListener(final BundleListener listener);

    /**
     * Set String pair result callback method.
     *
     * @param listener result callback method
     */
    void setStringResultListener(final StringResultListener listener);

    /**
     * add connection listener
     *
     * @param listener connection callback method
     */
    void setConnectionListener(final ConnectionListener listener);

    void removeConnectionListener(final ConnectionListener listener);

    /**
     * Set sdk Listener for callback
     * @param sdkListener to set
     */
    void setSdkListener(SdkListener sdkListener);

    void setMessageListener(MessageListener listener);

    void setCoreListener(CoreListener listener);

    void setNotifier(CoreNotifier notifier);

    /**
     * Send request.
     *
     * @param req
     */
    void send(ApiRequest req);

    /**
     * Send request.
     *
     * @param result
     */
    void fetch(final String type, final String actionType, final String uuid, final String subType, final ResultCallback result);

    JsonResponse execute(final ApiRequest req, final ResultCallback result);

    JsonResponse submit(final ApiRequest req, final ResultCallback result);

    /**
     * Add file upload task
     *
     * @param result upload callback
     */
    void uploadFile(String uid, final String root, final String id, final String path, final String token, final ResultCallback result);

    void addSyncListener(SyncListener syncListener);

    void removeSyncListener(SyncListener syncListener);

    SyncState getSyncState();

    /**
     * Get binder tuples by resource id
     * @param id    The ID of tuples
     * @param field  The name of query field
     * @param filters  The filters for query
     */

    ArrayList<String> queryList(final String id, final String field, final String filters);

    /**
     * Get string field value by resource id.
     *
     * @param id    The ID of tuples
     * @param field	The name of query field
     */

    String queryString(final String id, final String field, final String filters);

    /**
     * Get int field value by resource id.
     * @param id	The ID of tuples
     * @param field	The name of query field
     */

    int queryInt(final String id, final String field, final String filters);


    long queryLong(final String id, final String field, final String filters);

    boolean queryBoolean(final String id, final String field, final String filters);

    boolean isCached(final String uuid, final String type, final String filters);

    /**
     * Whether a board exists only on this device, not yet on the server.
     */
    boolean isLocalBoard(final String boardId);

    /**
     * Turns recording of a board's meeting on or off.
     */
    void setRecordingEnabled(final String boardId, final boolean enabled);

    /**
     * Get the current device id.
     */
    String getDeviceId();

    /**
     * Get the session token
     */
    String getSessionToken();

    /**
     * Get connection state
     */
    ConnectionState getConnectionState();
}
