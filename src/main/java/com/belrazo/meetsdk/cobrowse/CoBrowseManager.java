/*
 * Wraps a CbController to run a co-browsing session. startCoBrowse or joinCoBrowse installs the
 * status listener, initializes the controller with the caller's setup data, and builds a CbConfig
 * from per-binder settings read through BinderSdk. It also builds an optional proxy copy, then
 * starts or joins the conference. The controller reports back through one CbListener, which
 * forwards URL, controller and tool events to the EventListener2, and errors or a dropped status
 * to the CoBrowseListener. The active flag is set when start or join succeeds and cleared by
 * errors, stops and a None status; it decides whether a dropped status is reported and whether
 * releaseInstance quits first.
 */
package com.belrazo.meetsdk.cobrowse;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.error.MeetErrorCodes;
import com.belrazo.meetsdk.network.ProxyConfigManager;
import com.belrazo.meetsdk.session.Lifecycle;
import com.belrazo.mxcb.CbConfig;
import com.belrazo.mxcb.CbController;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

public class CoBrowseManager implements AudioProvider, Lifecycle {

    private static final String TAG = "CoBrowseManager";

    private final BinderSdk sdk;
    private final MeetSettingsInteractor interactor;
    /**
     * Created in the constructor with notificationListener, so every event from this controller
     * reaches this instance's listener callbacks.
     */
    private final CbController client;

    /**
     * Set by startCoBrowse or joinCoBrowse and cleared by releaseInstance. It gets onError with
     * null when a session ends normally, and a mapped error code when the controller fails.
     */
    @Nullable
    private AudioProvider.CoBrowseListener statusListener;
    /**
     * Stays null until setEventListener is called, and releaseInstance resets it, so each forward
     * reads it into a local and checks for null first.
     */
    private AudioProvider.EventListener2 eventListener;

    /**
     * True only from a successful start or join until the next controller error, quit result or
     * None status. onStatusChanged and releaseInstance read it so they act only on a running
     * session.
     */
    private boolean active = false;
    /**
     * The volume of the shared page, 0 to 100.
     */
    private int volume = 100;

    /*
     * The notification listener for the CbController.
     */
    private final CbController.CbListener notificationListener = new CbController.CbListener() {
        @Override
        public void onOpenUrl(CbController controller) {
            Log.d(TAG, "onCBOpenUrl");
            // Reading the field once into a local means the null check and the call use the same
            // reference, even if the field is reassigned in between.
            AudioProvider.EventListener2 listener = eventListener;
            if (listener != null) {
                listener.onOpenUrl();
            }
        }

        // A None status while active is treated as the session ending: active is cleared and the
        // status listener gets onError with null, the same signal quitCoBrowse sends. A None
        // status while inactive is only logged, so one drop is reported once.
        @Override
        public void onStatusChanged(CbController controller, CbController.CbStatus status) {
            // deactivate the co-browse after the status changed as None
            if (active && status == CbController.CbStatus.None) {
                active = false;
                CoBrowseListener listener = statusListener;
                if (listener != null) {
                    listener.onError(null);
                }
            }

            Log.d(TAG, "onCBStatusNotification: {}", status);
        }

        @Override
        public void onControllerChanged(CbController controller, String cid) {
            Log.d(TAG, "onCBControllerNotification: {}", cid);
            AudioProvider.EventListener2 listener = eventListener;
            if (listener != null) {
                listener.onControllerChanged(cid);
            }
        }

        // Any controller error ends the session whatever active was, and the code is translated by
        // MeetErrorCodes.fromCbError before it reaches the status listener.
        @Override
        public void onError(CbController controller, CbController.CbErrorCode code) {
            Log.d(TAG, "onCBErrorNotification: {}", code);
            active = false;
            CoBrowseListener listener = statusListener;
            if (listener != null) {
                listener.onError(MeetErrorCodes.fromCbError(code));
            }
        }

        @Override
        public void onToolSwitched(CbController controller, CbController.CbTool tool) {
            Log.d(TAG, "onCBSwitchTool: {}", tool);
            AudioProvider.EventListener2 listener = eventListener;
            if (listener != null) {
                // The tool is passed to listeners as the int from getValue, the same form getTool
                // reports and selectTool accepts.
                listener.onToolSwitched(tool.getValue());
            }
        }

        @Override
        public void onConnectingChanged(CbController controller, boolean backToMeeting) {
            Log.d(TAG, "onCBConnectionNotification: {}", backToMeeting);
        }
    };

    /**
     * The controller is created first; if createInstance throws, the exception propagates and no
     * manager is built.
     */
    public CoBrowseManager(@NonNull Context context, @NonNull BinderSdk sdk, @NonNull MeetSettingsInteractor interactor) throws Exception {
        this.client = CbController.createInstance(context, notificationListener);
        this.sdk = sdk;
        this.interactor = interactor;
    }

    @Override
    public String getController() {
        String cid = client.getControllerRosterId();
        Log.d(TAG, "getController: {}", cid);
        return cid;
    }

    /**
     * The lifecycle callbacks do nothing, so a session ends only through quitCoBrowse, a
     * controller error or status, or releaseInstance.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Reads each conference value from the settings of the binder the interactor reports, with an
     * empty string as the fallback. The server address is wrapped into a wss URL with a /ds path,
     * and serverHost is the host part of the configured server URL as parsed by Uri.
     */
    @NonNull
    private CbConfig buildConfig() {
        String defaultValue = "";
        String binderId = interactor.getBinderId();
        String address = sdk.queryString(binderId, defaultValue, "desktop_share_conf_address");
        String serverUrl = sdk.queryString(binderId, defaultValue, "desktop_share_conf_url");
        // The long setting is narrowed to int by the cast, so only its low 32 bits reach tcpPort.
        int port = (int) sdk.queryLong(binderId, defaultValue, "desktop_share_conf_port");
        CbConfig config = new CbConfig();
        config.meetInfo.meetId = sdk.queryString(binderId, defaultValue, "desktop_share_conf_id");
        // The roster id is the local participant's id, so getMyself is expected to return a
        // participant here.
        config.meetInfo.rosterId = interactor.getMyself().getParticipantId();
        config.meetInfo.serverAddr = String.format("wss://%s/ds", address);
        config.meetInfo.serverUrl = serverUrl;
        config.meetInfo.token = sdk.queryString(binderId, defaultValue, "desktop_share_conf_token");
        config.meetInfo.tcpPort = port;
        config.serverHost = Uri.parse(serverUrl).getHost();
        return config;
    }

    /**
     * Returns null when no proxy is configured or its host string is empty, and the controller is
     * then given no proxy. Otherwise it returns a new NetworkProxy with each field copied from the
     * configured one.
     */
    private static NetworkProxy buildProxy() {
        NetworkProxy config = ProxyConfigManager.getInstance().getNetworkProxy();
        NetworkProxy proxy = null;
        if (config != null && !TextUtils.isEmpty(config.proxy)) {
            proxy = new NetworkProxy();
            proxy.proxy = config.proxy;
            proxy.port = config.port;
            proxy.authorization = config.authorization;
            proxy.name = config.name;
            proxy.pass = config.pass;
            proxy.httpEnabled = config.httpEnabled;
            proxy.httpsEnabled = config.httpsEnabled;
            proxy.socket5Enabled = config.socket5Enabled;
        }
        return proxy;
    }

    @Override
    public void assignControl(String cid, @Nullable MeetCallback<Void> callback) {
        Log.d(TAG, "assignControl: {}...", cid);
        client.assignControl(cid, new CbController.ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "assignControl successfully!");
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onCompleted(null);
                }
            }

            @Override
            public void onError(CbController.CbErrorCode error) {
                Log.d(TAG, "assignControl failed: code={}", error);
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onFailed(MeetErrorCodes.fromCbError(error));
                }
            }
        });
    }

    @Override
    public void getTool(@Nullable MeetCallback<Integer> callback) {
        // Without a callback the controller is never queried, since the tool result would have
        // nowhere to go.
        if (callback == null) {
            Log.d(TAG, "getTool aborted: no callback");
            return;
        }

        client.getTool(new CbController.ToolCallback() {

            @Override
            public void onError(CbController.CbErrorCode error) {
                Log.d(TAG, "getTool failed: error={}", error);
                callback.onFailed(MeetErrorCodes.fromCbError(error));
            }

            @Override
            public void onToolResult(CbController.CbTool tool) {
                Log.d(TAG, "getTool: {}", tool);
                callback.onCompleted(tool.getValue());
            }

        });
    }

    @Override
    public void selectTool(int tool, @Nullable MeetCallback<Void> callback) {
        Log.d(TAG, "selectTool: {}...", tool);
        // Converts the caller's int into a CbTool with fromValue before passing it to the
        // controller.
        CbController.CbTool type = CbController.CbTool.fromValue(tool);
        client.selectTool(type, new CbController.ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "selectTool successfully!");
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onCompleted(null);
                }
            }

            @Override
            public void onError(CbController.CbErrorCode error) {
                Log.d(TAG, "selectTool failed: code={}", error);
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onFailed(MeetErrorCodes.fromCbError(error));
                }
            }
        });
    }

    @Override
    public void setEventListener(@NonNull AudioProvider.EventListener2 listener) {
        // Replaces any earlier listener; only one event listener is held at a time.
        eventListener = listener;
    }

    @Override
    public View getContentView() {
        // The view is whatever the controller currently holds and is logged as returned.
        View content = client.getWebView();
        Log.d(TAG, "getContentView: {}", content);
        return content;
    }

    /**
     * Clears both listeners before quitting, so the quit started here reaches neither the status
     * listener nor a caller callback. The controller singleton is released right after the stop
     * request is issued, without waiting for its result.
     */
    public void releaseInstance() {
        statusListener = null;
        eventListener = null;
        if (active) {
            quitCoBrowse(null);
        }

        Log.d(TAG, "releaseInstance...");
        CbController.releaseInstance();
    }

    /**
     * Joins an existing conference. The status listener is replaced before the controller is
     * initialized, so controller errors raised during the join already reach it. Active becomes
     * true only in onSuccess.
     */
    public void joinCoBrowse(CoBrowseConfig config, CoBrowseListener listener, @Nullable MeetCallback<Void> callback) {
        Log.d(TAG, "joinCoBrowse...");
        this.statusListener = listener;
        client.initialize(config.setupData, config.setupOptions);
        CbConfig cbConfig = buildConfig();
        NetworkProxy proxy = buildProxy();
        // A failed join clears active, so a later release does not try to stop a conference that
        // never started.
        client.joinConference(cbConfig, proxy, new CbController.ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "joinCoBrowse successfully!");
                active = true;
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onCompleted(null);
                }
            }

            @Override
            public void onError(CbController.CbErrorCode error) {
                Log.d(TAG, "joinCoBrowse failed, error={}", error);
                active = false;
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onFailed(MeetErrorCodes.fromCbError(error));
                }
            }
        });
    }

    @Override
    public void startRecording(MeetCallback<Void> callback) {
        Log.d(TAG, "startRecording...");
        client.startRecording(new CbController.ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "startRecording successfully!");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(CbController.CbErrorCode error) {
                Log.d(TAG, "startRecording failed, error={}", error);
                if (callback != null) {
                    callback.onFailed(MeetErrorCodes.fromCbError(error));
                }
            }
        });

    }

    @Override
    public void openUrl(String url, @Nullable MeetCallback<Void> callback) {
        Log.d(TAG, "openUrl: {}...", url);
        client.openUrl(url, new CbController.ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "openUrl successfully!");
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onCompleted(null);
                }
            }

            @Override
            public void onError(CbController.CbErrorCode error) {
                Log.d(TAG, "openUrl failed: code={}", error);
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onFailed(MeetErrorCodes.fromCbError(error));
                }
            }
        });
    }

    @Override
    public void quitCoBrowse(@Nullable MeetCallback<Void> callback) {
        Log.d(TAG, "quitCoBrowse...");
        client.stopConference(new CbController.ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "quitCoBrowse successfully!");
                active = false;
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onCompleted(null);
                }

                CoBrowseListener listener = statusListener;
                if (listener != null) {
                    listener.onError(null);
                }
            }

            @Override
            public void onError(CbController.CbErrorCode error) {
                Log.d(TAG, "quitCoBrowse failed: error={}", error);
                active = false;
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onFailed(MeetErrorCodes.fromCbError(error));
                }

                CoBrowseListener listener = statusListener;
                if (listener != null) {
                    listener.onError(null);
                }
            }
        });
    }

    /**
     * Follows the same sequence as joinCoBrowse, but starts a new conference and passes
     * config.type through to the controller.
     */
    public void startCoBrowse(CoBrowseConfig config, CoBrowseListener listener, @Nullable MeetCallback<Void> callback) {
        Log.d(TAG, "startCoBrowse: {}...", config);
        this.statusListener = listener;
        client.initialize(config.setupData, config.setupOptions);
        CbConfig cbConfig = buildConfig();
        NetworkProxy proxy = buildProxy();
        String type = config.type;
        client.startConference(cbConfig, proxy, type, new CbController.ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "startCoBrowse successfully!");
                active = true;
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onCompleted(null);
                }
            }

            @Override
            public void onError(CbController.CbErrorCode error) {
                Log.d(TAG, "startCoBrowse failed, error={}", error);
                active = false;
                MeetCallback<Void> callback1 = callback;
                if (callback1 != null) {
                    callback1.onFailed(MeetErrorCodes.fromCbError(error));
                }
            }
        });
    }

    /**
     * Mirrors startRecording. The result reaches the callback only when one is given.
     */
    public void stopRecording(MeetCallback<Void> callback) {
        Log.d(TAG, "stopRecording...");
        client.stopRecording(new CbController.ResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "stopRecording successfully!");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(CbController.CbErrorCode error) {
                Log.d(TAG, "stopRecording failed, error={}", error);
                if (callback != null) {
                    callback.onFailed(MeetErrorCodes.fromCbError(error));
                }
            }
        });

    }

    @Override
    public void setVolume(int volume, @Nullable MeetCallback<Void> callback) {
        this.volume = volume;
        AudioProvider.EventListener2 listener = eventListener;
        if (listener != null) {
            listener.onVolumeChanged(volume);
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void getVolume(MeetCallback<Integer> callback) {
        // Reports the last stored value, which is 100 until setVolume is first called. It
        // completes at once without asking the controller.
        callback.onCompleted(volume);
    }
}
