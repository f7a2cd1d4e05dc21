package com.belrazo.mepsdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.base.push.BaseRegistrar;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.config.ThirdPartyConfig;
import com.belrazo.mepsdk.impl.MeetSdkImpl;
import com.belrazo.mepsdk.internal.MepClientImpl;
import com.belrazo.mepwl.config.EnvironmentConfig;
import com.belrazo.mepwl.config.ServerConfig;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;

import java.util.HashMap;
import java.util.Map;

import shared.base.log.LogLevel;

/**
 * The SDK's front door for the app: set-up, the base domain and the signed-in state.
 */
public class MeetSdk {
    public static Context appContext;
    private static LogLevel logLevel = LogLevel.INFO;
    private static final MeetSdkImpl sdk = new MeetSdkImpl();
    private static final MepClientImpl client = new MepClientImpl();
    private static EnvironmentConfig environment;
    /** What the host app takes over (MepClientInternal reads it as a ThirdPartyConfig). */
    private static final ThirdPartyConfig thirdPartyConfig = new ThirdPartyConfig();

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void init(Application application) {
        appContext = application;
        AppResources.getInstance().initialize(application);
        com.belrazo.binder.theme.BrandingManager.getInstance().init();
        try {
            LiveMeetManager.initialize(application);
            MepClientInternal.init();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setup(String baseDomain, EnvironmentConfig config) {
        environment = config;
        setupDomain(baseDomain, null);
    }

    public static void setupDomain(String baseDomain, ServerConfig config) {
        ChatClientDelegateImpl.getInstance().setBaseDomain(baseDomain);
        // the core keeps a session per account: it serves the domain's one (several accounts only)
        BinderSdkConfig sdkConfig = new BinderSdkConfig();
        sdkConfig.domain = isMultiAccountEnabled() ? baseDomain : null;
        AccountProvider.getBinderSdk().init(appContext, sdkConfig);
    }

    public static void setBaseDomain(String baseDomain, ServerConfig config) {
        setupDomain(baseDomain, config);
    }

    public static MeetSdkImpl getSdk() {
        return sdk;
    }

    public static MepClientImpl getClient() {
        return client;
    }

    public static Object getConfig() {
        return thirdPartyConfig;
    }

    public static boolean isEmbedded() {
        return false;
    }

    /** Starts the SDK core. */
    public static void initialize() {
        AccountProvider.getBinderSdk();
    }

    public static boolean isLinked() {
        return !TextUtils.isEmpty(AccountProvider.getBinderSdk().getDeviceId());
    }

    public static boolean isLoggedIn() {
        return isLinked();
    }

    public static long getLastActiveTime() {
        return MepClientInternal.getLastActiveTime();
    }

    /** A log-in finished: this device's push token is registered for it, and home opens. */
    public static void onLoginFinished(Context context) {
        if (MepClientInternal.getAppListener() instanceof BaseRegistrar) {
            ((BaseRegistrar) MepClientInternal.getAppListener()).register(null);
        }
        MepClientInternal.showHome(context);
    }

    public static void loginWithToken(String accessToken, ApiCallback<Void> callback) {
        new AuthInteractorImpl().logout(accessToken, wrap(callback));
    }

    public static void loginWithKey(String key, ApiCallback<Void> callback) {
        loginWithToken(key, callback);
    }

    public static void logoutAccount(ApiCallback<Void> callback) {
        MyProfileInteractorImpl.getInstance().logout(wrap(callback));
    }

    public static void unlinkDevice(ApiCallback<Void> callback) {
        logoutAccount(callback);
        sdk.notifyLoggedOut();
    }

    /**
     * Several accounts (one per org domain) only in site-name builds.
     */
    public static boolean isMultiAccountEnabled() {
        return CommonHelper.isSiteNameEnabled(appContext);
    }

    /**
     * The app runs the SDK's own screens; it is not embedded in a host app.
     */
    public static boolean isSdkMode() {
        return isEmbedded();
    }

    /**
     * The app offers all of its features, not meetings alone.
     */
    public static boolean isMeetOnly() {
        return false;
    }

    /**
     * Joins the meet with this id as the signed-in user and opens its screen once joined, as a
     * calendar row's join does; completes once its audio is joined.
     */
    public static void joinMeet(String meetId, final ApiCallback<Void> callback) {
        LiveMeetManager.getInstance().joinMeetByMeetId(meetId, new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onError(int errorCode, String reason) {
                if (callback != null) {
                    callback.onError(errorCode, reason);
                }
            }

            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus state) {
            }

            @Override
            public void onHostAvailable(String hostName) {
                ActivityRegistry.openMeet(appContext, null);
            }
        }, new LiveMeetManager.AudioJoinCallback() {
            @Override
            public void onJoined() {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onJoinFailed(MeetError error) {
                if (callback != null) {
                    callback.onError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * Joins a meet as a guest: the name others see, an optional e-mail and the meet's password;
     * opens its screen and completes once a host is there.
     */
    public static void joinMeetAnonymously(String sessionCode, String name, String email, String password,
                                           final ApiCallback<Void> callback) {
        LiveMeetManager.getInstance().joinSessionAsAnonymousForApp(sessionCode, name, email, password, new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onError(int errorCode, String reason) {
                if (callback != null) {
                    callback.onError(errorCode, reason);
                }
            }

            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus state) {
            }

            @Override
            public void onHostAvailable(String hostName) {
                ActivityRegistry.openMeet(appContext, null);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    public static boolean tryOpenInMeetSdk(ApiCallback<Void> callback) {
        return false;
    }

    public static void updateOfficeHourStatus(String chatId, int status, ApiCallback<Void> callback) {
    }

    /** Opens a chat (a binder) at a feed, 0 for its end. */
    public static void openChat(String chatId, long feedSequence, ApiCallback<Void> callback) {
        MepClientInternal.openChat(chatId, feedSequence, false, callback);
    }

    /** The app shows the dashboard's network status bar. */
    public static boolean shouldShowNetworkStatus() {
        return true;
    }

    /** The app always asks a guest for the name others see. */
    public static boolean isUserInfoInputHidden() {
        return false;
    }

    /** Push messages for this device, with no particular user. */
    public static void registerDeviceToken(String token, String appId, String action) {
        MepClientInternal.registerDeviceToken(null, token, appId, action);
    }

    /** A push message's data: the extras of the intent its notification started. */
    public static void parseRemoteNotification(Intent intent, ApiCallback<Map<String, String>> callback) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            callback.onError(MEPError.MEPObjectNotFoundError.getCode(), MEPError.MEPObjectNotFoundError.getMessage());
            return;
        }
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                data.put(key, String.valueOf(value));
            }
        }
        callback.onCompleted(data);
    }

    private static Callback<Void> wrap(ApiCallback<Void> callback) {
        return new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
    }
}
