package com.belrazo.meetsdk.session;

import android.content.Context;
import android.os.Looper;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.meetsdk.LiveSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.util.Log;

/**
 * Starts and joins meet sessions: each start or join builds a MeetSessionImpl2, which completes
 * once the session key arrives.
 */
public class MeetSessionManager {

    private static final String TAG = "MeetSessionManager";
    private static final MeetSessionManager instance = new MeetSessionManager();

    public static MeetSessionManager getInstance() {
        return instance;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void checkMainThread() throws Exception {
        if (!isMainThread()) {
            throw new Exception("Must be called from the main thread!");
        }
    }

    /**
     * Starts a meet, or joins it when params carries a session id. The server URL names the meet
     * server; the SDK's own connection reaches it.
     */
    public void join(Context context, String serverUrl, BinderSdk sdk, MeetSessionCore.JoinParams params,
                     LiveSession.MeetSessionListener listener, final MeetCallback<MeetSessionImpl2> callback) {
        Log.i(TAG, "join: server={}, params={}", serverUrl, params);
        final MeetSessionImpl2 session = new MeetSessionImpl2(context, sdk, null);
        session.setSessionValid(true);
        // a guest joins under the name and e-mail they typed (AnonymousJoinStep: userName, userId)
        session.getLiveSessionInteractor().setGuest(params.userName, params.userId);
        session.joinSession(params, new MeetCallback<String>() {
            @Override
            public void onCompleted(String sessionKey) {
                if (callback != null) {
                    callback.onCompleted(session);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                session.cleanup();
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        }, listener);
    }

    public void joinSession(Context context, String serverUrl, BinderSdk sdk, MeetSessionCore.JoinParams params,
                            LiveSession.MeetSessionListener listener, MeetCallback<MeetSessionImpl2> callback) {
        // A meet is joined by its id, the session to join.
        if (params.sessionId == null) {
            params.sessionId = params.meetId;
        }
        join(context, serverUrl, sdk, params, listener, callback);
    }

    /**
     * Joins as a user without an account: the app key names the app the anonymous user comes from.
     */
    public void joinAsAnonymous(Context context, String serverUrl, String appKey, MeetSessionCore.JoinParams params,
                                LiveSession.MeetSessionListener listener, final MeetCallback<MeetSession> callback) {
        Log.i(TAG, "joinAsAnonymous: appKey={}", appKey);
        // A guest joins the session that the meet's key names.
        if (params.sessionId == null) {
            params.sessionId = params.sessionKey;
        }
        join(context, serverUrl, AccountProvider.getBinderSdk(), params, listener, new MeetCallback<MeetSessionImpl2>() {
            @Override
            public void onCompleted(MeetSessionImpl2 session) {
                callback.onCompleted(session);
            }

            @Override
            public void onFailed(MeetError error) {
                callback.onFailed(error);
            }
        });
    }
}
