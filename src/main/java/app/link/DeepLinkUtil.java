/*
 * Static helpers for entering the app from outside and for switching or ending account sessions.
 * Incoming links travel as a Bundle built by createUriBundle or createQrBundle, and handleLink
 * reads the same keys back. It passes a Uri to the registered client listener and a QR token to
 * the invite handler. joinEntity switches accounts in two stages and reports through a
 * SessionCallback, while the leave and expiry dialogs send every button to one listener. Two
 * lazily filled static caches hold the domain suffix and the tablet flag for the life of the
 * process.
 */
package app.link;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.DialogHelper;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.util.InviteLinkHandler;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.util.Log;

public final class DeepLinkUtil {

    private static final String TAG = "DeepLinkUtil";

    /**
     * Every method except onCancel throws a NullPointerException unless overridden. Callbacks
     * passed to joinEntity must override each outcome that can fire.
     */
    public static class SessionCallback {
        /**
         * Called when switched to a new session.
         */
        public void onSuccess() {
            throw null;
        }

        /**
         * Called when switched failed.
         */
        public void onFailure(int errorCode, String errorMessage) {
            throw null;
        }

        public void onCancel() {

        }

        public void onTimeout() {
            throw null;
        }

        public void onConflict() {
            throw null;
        }
    }

    /**
     * Filled on the first getDomainSuffix call and never reset; an empty string marks a missing
     * resource so the lookup is not repeated.
     */
    private static String domainSuffix;

    /**
     * Shared by both isTablet overloads, so whichever runs first fixes the answer for the process.
     */
    private static Boolean cachedTablet;

    /**
     * create a Bundle for handle Uri
     */
    public static Bundle createUriBundle(Uri uri) {
        Bundle bundle = new Bundle();
        // This key, and "qr_token" in createQrBundle, must stay equal to the keys handleLink
        // reads, or the value is silently ignored.
        bundle.putParcelable("uri", uri);
        return bundle;
    }

    /**
     * create a Bundle for handle QR-Code
     */
    public static Bundle createQrBundle(String qrToken) {
        Bundle bundle = new Bundle();
        bundle.putString("qr_token", qrToken);
        return bundle;
    }

    /**
     * Get domainSuffix for deep link domain Check
     */
    public static String getDomainSuffix(Context context) {
        if (domainSuffix == null) {
            // The resource is looked up by name at run time, so an app that does not define it
            // gets id 0 and falls to the empty suffix instead of failing.
            int id = context.getResources().getIdentifier("moxo_domain_suffix", "string", context.getPackageName());
            if (id != 0) {
                domainSuffix = context.getResources().getString(id);
            } else {
                domainSuffix = "";
            }
        }
        return domainSuffix;
    }
    public static void handleLink(Bundle bundle) {
        Log.d(TAG, "handleLink... bundle = {}", bundle);
        // A null bundle is ignored; a bundle carrying both a Uri and a QR token has both handled,
        // the Uri first.
        if(bundle==null){
            return;
        }
        Uri uri = bundle.getParcelable("uri");
        String qr_token = bundle.getString("qr_token");
        if(uri!=null) {
            MepClientInternal.UriListener listener = MepClientInternal.getUriListener();
            Log.d(TAG, "handleLink... listener = {}", listener);
            // With no listener registered the Uri is dropped without notice.
            if(listener !=null) {
                listener.onResult(uri);
            }
        }

        if(!TextUtils.isEmpty(qr_token)){
            // Only a successful join acts, opening the joined chat with 0L and null as the other
            // arguments; self-invites, failures and progress events are ignored.
            InviteLinkHandler.handleInvite(qr_token, new InviteLinkHandler.LinkCallback() {
                @Override
                public void onJoinSucceeded(String binderId) {
                    MeetSdk.openChat(binderId, 0L, null);
                }

                @Override
                public void onSelfInvite() {

                }

                @Override
                public void onFailed(int errorCode) {
                }

                @Override
                public void hideProgress() {

                }

                @Override
                public void showProgress() {

                }
            });
        }
    }

    /**
     * switchAccountSafely either cancels or hands an account to onSwitched, and that account, not
     * the account argument, is what switchAccountWithMode receives with false as its flag. Success
     * is reported only after this second stage completes. A null callback still performs the
     * switch but reports nothing.
     */
    public static void joinEntity(final Context context, final AccountEntity account, final SessionCallback callback) {
        MepClientInternal.switchAccountSafely(context, account, new MepClientInternal.AccountSwitchListener() {
            @Override
            public void onSwitched(AccountEntity ae) {
                AccountManager.getInstance().switchAccountWithMode(ae, false, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (callback == null) return;
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (callback == null) return;

                        // 408 goes to onTimeout, 2085 to onConflict, and any other code with its
                        // message to onFailure, so each error produces exactly one callback.
                        if (errorCode == 408) {
                            callback.onTimeout();
                        } else if (errorCode == 2085) {
                            callback.onConflict();
                        } else {
                            callback.onFailure(errorCode, errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                if (callback == null) return;
                // A cancelled switch reports onCancel, the only SessionCallback method whose
                // default does not throw.
                callback.onCancel();
            }
        });
    }

    public static boolean hasBinders() {
        return !AccountManager.getInstance().getAccountList().isEmpty();
    }

    public static boolean isCurrentUserId(String userId) {
        // Case-insensitive equality with MepClientInternal.getBaseDomain(); a null userId throws
        // NullPointerException.
        return userId.equalsIgnoreCase(MepClientInternal.getBaseDomain());
    }

    public static boolean isTablet() {
        if (cachedTablet == null) {
            // Uses the application context from AppResources, so callers need no Context of their
            // own.
            cachedTablet = CommonHelper.isSiteNameEnabled(AppResources.getAppContext());
        }
        return cachedTablet;
    }

    /**
     * Don't call this API
     */
    @Deprecated
    public static boolean isTablet(Context context) {
        // The Context passed here is used only if no earlier call of either overload has filled
        // the cache.
        if (cachedTablet == null) {
            cachedTablet = CommonHelper.isSiteNameEnabled(context);
        }
        return cachedTablet;
    }

    public static boolean isSameBaseDomain(Uri uri) {
        String host = uri.getHost();
        // Exact, case-sensitive host match against the chat client's base domain; a Uri with no
        // host gives false.
        return !TextUtils.isEmpty(host) && host.equals(ChatClientDelegateImpl.getInstance().getBaseDomain());
    }

    public static boolean hasDomainSuffix(Context ctx, Uri uri) {
        // For a suffix of example.com, hosts example.com and chat.example.com pass while
        // myexample.com fails, because a leading dot is added before the endsWith test.
        String host = uri.getHost();
        String suffix = getDomainSuffix(ctx);
        // Suffix test on the host at a dot boundary. A Uri without a host, or an empty suffix, gives false.
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(suffix)
                && (host.equals(suffix) || host.endsWith(suffix.startsWith(".") ? suffix : "." + suffix));
    }

    public static void confirmLeave(final Activity context, final AccountEntity acct, final DialogInterface.OnClickListener listener) {
        // A null Activity returns before any dialog is shown, so the account is kept.
        if (context == null) {
            return;
        }
        // One listener serves all three buttons of the logged-out dialog. Whatever is pressed, the
        // account is deleted first. Then the positive button opens a dialog with the account's
        // support email, and the negative button shows the logged-out message. The caller's
        // listener runs last with the same dialog and button.
        final DialogInterface.OnClickListener all = (dialog, which) -> {
            AccountManager.getInstance().deleteAccount(acct, null);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                DialogHelper.show(context, acct.getSupportEmail(), null, null);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                AccountManager.getInstance().showLoggedOutMessage(context, acct);
            }

            if (listener != null) {
                listener.onClick(dialog, which);
            }
        };

        AccountManager.getInstance().showLoggedOutDialog(context, acct, all, all, all);
    }

    public static void confirmLeave(AccountEntity acct, DialogInterface.OnClickListener listener) {
        // Uses the tracker's current Activity, so with no Activity the call does nothing.
        confirmLeave(ActivityTracker.getInstance().getCurrentActivity(), acct, listener);
    }

    public static void showSessionExpired(final Activity context, final AccountEntity acct, final DialogInterface.OnClickListener listener) {
        if (context == null) {
            return;
        }

        // Both buttons land here; only Dismiss, the negative button, shows the logged-out message,
        // while Log In does nothing here beyond forwarding to the caller's listener.
        final DialogInterface.OnClickListener all = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                AccountManager.getInstance().showLoggedOutMessage(context, acct);
            }

            if (listener != null) {
                listener.onClick(dialog, which);
            }
        };

        // The title is formatted with acct's display name, so acct must be non-null.
        CommonHelper.showTextAlertDialog(
                context,
                AppResources.getFormattedString(R.string.Brand_name_Session_expired, acct.getDisplayName()),
                AppResources.getString(R.string.To_continue_please_log_in_again),
                R.string.Log_In, all,
                R.string.Dismiss, all
        );
    }

    public static void showSessionExpired(AccountEntity acct, DialogInterface.OnClickListener listener) {
        // As with confirmLeave, no current Activity means no dialog and no listener call.
        showSessionExpired(ActivityTracker.getInstance().getCurrentActivity(), acct, listener);
    }

    /**
     * Restarts the UI at home: the dashboard when the org config enables it, otherwise the main
     * activity.
     */
    public static void openHome(String action) {
        Context context = AppResources.getAppContext();
        Intent intent;

        if (SessionManager.getInstance().getOrgConfig().isDashboardEnabled()) {
            intent = DashboardActivity.createIntent(context);
        } else {
            intent = MainActivity.createIntent(context);
        }
        // CLEAR_TASK works only together with NEW_TASK; the pair discards the existing back stack
        // so home becomes the task root, and NEW_TASK is also required because the start comes
        // from the application Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
