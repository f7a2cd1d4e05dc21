/*
 * Recognises meeting links and turns them into a join prompt or a listener callback: an https URI
 * whose action query is join or view and that carries a non-empty sessioncode. A clipboard check
 * is posted as a delayed message on the handler; PostCheckTask and ClipboardUriTask then read the
 * clipboard and pass the URI to process. process records the pending link and either shows the
 * join dialog or reports it straight to the listener. handleSessionUri joins through MeetSdk when
 * the user is logged in, and otherwise asks the listener for a session. The processing and
 * dialogShowing flags are shared state on the single instance.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

public class MeetUriHandler {
    final static String logTag = "MeetUriHandler";

    public static boolean enabled;

    public enum UriAction {
        NONE, JOIN_MEET, VIEW_MEET
    }

    /**
     * Set by process for any non-null URI, even one it then rejects. It is cleared only when the
     * app moves to the background.
     */
    private boolean processing = false;
    /**
     * The last accepted link and its parts. They are kept after the dialog closes, and nothing in
     * this class clears them.
     */
    private Uri pendingUri;
    private String pendingHost;
    private String pendingSessionCode;
    /**
     * True from the moment process accepts a link until Join is pressed or the dialog is
     * dismissed. When showDialog is false it drops back to false right after onLinkAccepted.
     */
    private boolean dialogShowing = false;

    /**
     * Holder idiom: the JVM initialises INSTANCE lazily and thread-safely on the first getInstance
     * call. That call also registers the foreground listener, once.
     */
    private static class InstanceHolder {
        public static final MeetUriHandler INSTANCE = new MeetUriHandler();
    }

    private MeetUriHandler() {
        Foreground.getInstance().addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                Log.d(logTag, "onBecameForeground: ");
            }

            @Override
            public void onBecameBackground() {
                Log.d(logTag, "onBecameBackground: ");
                processing = false;
            }
        });
    }

    public static MeetUriHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton.
     * Clipboard checks and the progress display both run on that thread.
     */
    Handler handler = new Handler();

    /**
     * Example: an https URI with query action=JOIN and sessioncode=123 gives JOIN_MEET, since
     * action is compared case-insensitively; action=view gives VIEW_MEET. An http scheme, a
     * missing sessioncode or any other action gives NONE. Opaque URIs are rejected first because
     * getQueryParameter throws on them.
     */
    public static UriAction parseAction(Uri uri) {
        if (!isValidUri(uri)) {
            return UriAction.NONE;
        }
        UriAction action = UriAction.NONE;
        String scheme = uri.getScheme();
        String actionStr = uri.getQueryParameter("action");
        if ("https".equals(scheme)) {
            if ("join".equalsIgnoreCase(actionStr)) {
                String sessionCode = uri.getQueryParameter("sessioncode");
                if (!TextUtils.isEmpty(sessionCode)) {
                    action = UriAction.JOIN_MEET;
                }
            } else if ("view".equalsIgnoreCase(actionStr)) {
                String sessionCode = uri.getQueryParameter("sessioncode");
                if (!TextUtils.isEmpty(sessionCode)) {
                    action = UriAction.VIEW_MEET;
                }
            }
        }
        return action;
    }

    public static boolean isValidUri(Uri uri) {
        return uri != null && uri.isHierarchical();
    }

    public String getPendingHost() {
        return pendingHost;
    }

    public String getPendingSessionCode() {
        return pendingSessionCode;
    }

    public Uri getPendingUri() {
        return pendingUri;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * onLinkAccepted fires once a link is accepted, by the user or because showDialog is false.
     * onSessionRequired fires when handleSessionUri cannot join directly. onCompleted and onFailed
     * report the end of a join attempt.
     */
    public interface UriActionListener {
        void onLinkAccepted(Context context, Uri uri, String host, String sessionKey);

        void onSessionRequired(Context context, String host, UserBinder definedFeedback);

        void onCompleted();

        void onFailed();
    }

    public void checkUriFromClipboard(Context context, UriActionListener listener) {
        postCheckUriFromClipboard(context, true, listener);
    }

    /**
     * Coalesces bursts. While a message with code 256 is still queued, a second request is
     * dropped, and its context, showDialog and listener are ignored. Otherwise the check runs
     * about 100 ms later on the handler's thread.
     */
    public void postCheckUriFromClipboard(Context context, boolean showDialog, UriActionListener listener) {
        Log.d(logTag, "postCheckUriFromClipboard()");
        if (handler.hasMessages(256)) {
            Log.i(logTag, "CheckClipboard has been posted.");
            return;
        }

        // Message.obtain with a Runnable makes it the message callback, so the handler runs
        // PostCheckTask rather than handleMessage. Setting what is what lets hasMessages find the
        // queued message.
        Message message = Message.obtain(handler, new PostCheckTask(this, context, showDialog, listener));
        message.what = 256;
        handler.sendMessageDelayed(message, 100);
    }

    /**
     * Returns false only when the URI lacks a sessioncode; every other path returns true, whether
     * it joined, switched to an existing meet or handed off to onSessionRequired. Joining directly
     * needs a login and either an unprotected meet or inviteeFlag set. definedFeedback must be
     * non-null when logged in, since its methods are called on that path.
     */
    public boolean handleSessionUri(final Context context, Uri uri, final UserBinder definedFeedback, boolean inviteeFlag, final UriActionListener listener) {
        String sessionCode = uri.getQueryParameter("sessioncode");
        final String host = uri.getHost();
        if (TextUtils.isEmpty(sessionCode)) {
            return false;
        }
        if (MeetSdk.isLoggedIn() && (!(definedFeedback.isPasswordProtected()) || inviteeFlag)) {
            // If the meet is already running locally, switching to it ends the flow without a new
            // join or a progress dialog.
            if (BinderHelper.switchToExistingMeet(definedFeedback, context)) {
                if (listener != null) {
                    listener.onCompleted();
                }
                return true;
            }

            // Progress is shown through a posted runnable. It runs later on the handler's thread,
            // not before joinMeet is called.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ProgressHelper.show(context, AppResources.getString(R.string.Joining), false);
                }
            });
            joinMeet(context, sessionCode, listener);
        } else {
            if (listener != null) {
                listener.onSessionRequired(context, host, definedFeedback);
            }
        }
        return true;
    }

    /**
     * Returns true only for a URI that parseAction classes as JOIN_MEET or VIEW_MEET with a
     * sessioncode; ClipboardUriTask clears the clipboard on that result. Both actions are handled
     * the same way. A null URI gives false before any state changes.
     */
    public boolean process(final Context context, final Uri uri, boolean showDialog, final UriActionListener listener) {
        if (uri == null) {
            Log.w(logTag, "process(), uri is empty");
            return false;
        }
        processing = true;
        UriAction action = parseAction(uri);
        switch (action) {
            case VIEW_MEET:
            case JOIN_MEET: {
                final String sessionCode = uri.getQueryParameter("sessioncode");
                final String host = uri.getHost();
                if (TextUtils.isEmpty(sessionCode)) {
                    return false;
                }
                // The pending fields and dialogShowing are set before any dialog appears. Callers
                // reading getPendingUri or isDialogShowing therefore see the link at once, even
                // while the dialog waits.
                this.pendingUri = uri;
                this.pendingHost = host;
                this.pendingSessionCode = sessionCode;
                dialogShowing = true;
                if (showDialog) {
                    // When SessionGuard reports active, the dialog goes through its runWhenActive
                    // callback instead of being shown inline. Otherwise it is shown immediately.
                    if (SessionGuard.getInstance().isActive()) {
                        SessionGuard.getInstance().runWhenActive(new SessionGuard.Callback() {
                            @Override
                            public void onActive() {
                                showJoinDialog(context, uri, host, sessionCode, listener);
                            }
                        });
                    } else {
                        showJoinDialog(context, uri, host, sessionCode, listener);
                    }
                } else {
                    if (listener != null) {
                        listener.onLinkAccepted(context, uri, host, sessionCode);
                    }
                    dialogShowing = false;
                }
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Passing null removes every callback and message on this handler. That includes a queued
     * clipboard check, a posted ClipboardUriTask and a pending progress display.
     */
    public void cancelPendingChecks() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * On success, meet options are updated before progress is hidden and onCompleted is called.
     * On any error, progress is hidden and an alert chosen by error code is shown before onFailed.
     */
    private void joinMeet(final Context context, String sessionKey, final UriActionListener listener) {
        Log.i(logTag, "joinMeet(), session_key = {}", sessionKey);
        MeetSdk.joinMeet(sessionKey, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                LiveMeetManager.getInstance().updateMeetOptions(true, false);
                ProgressHelper.hide();
                if (listener != null) {
                    listener.onCompleted();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(logTag, "joinMeetAnonymously errorCode={}, errorMsg={}", errorCode, errorMsg);
                ProgressHelper.hide();
                // 106: meet has ended, 4: participant limit reached
                if (errorCode == 106) {
                    MXAlertDialog.showAlert(context, AppResources.getString(R.string.Meet_ended), R.string.OK, null);
                } else if (errorCode != 4){
                    MXAlertDialog.showAlert(context, AppResources.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK, null);
                } else {
                    MXAlertDialog.showAlert(context, AppResources.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo), R.string.OK, null);
                }
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    /**
     * Join reports the link through onLinkAccepted and then clears dialogShowing itself. The
     * dismiss listener also clears the flag when the dialog is dismissed. Dismiss has no click
     * handler of its own.
     */
    private void showJoinDialog(final Context context, final Uri uri, final String host, final String sessionCode, final UriActionListener listener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.Meeting_Link_Detected)
                .setMessage(R.string.Do_you_want_to_use_this_link_to_join_the_meeting)
                .setPositiveButton(R.string.Join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onLinkAccepted(context, uri, host, sessionCode);
                        }
                        dialogShowing = false;
                    }
                })
                .setNegativeButton(R.string.Dismiss, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
        builder.show();
    }
}
