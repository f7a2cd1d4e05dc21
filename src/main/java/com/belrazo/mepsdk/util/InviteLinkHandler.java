/*
 * Handles group-join invite links: it builds invite, QR-invite and rm_invite URLs from a token,
 * recognizes them by the Uri path and the action and token query parameters, and acts on them. As
 * a LinkHandler instance, isReady accepts a Uri only when it is an invite link with a token. start
 * then looks up the group for the link's host, then the member for the token, and reports the
 * outcome through a LinkListener. The static handleInvite takes a bare token, resolves it to a
 * conversation, and reports progress and results through a LinkCallback. Static helpers show the
 * invalid-link, invalid-QR-code and QR-mismatch dialogs.
 */
package com.belrazo.mepsdk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import app.link.base.LinkHandler;
import app.link.DeepLinkUtil;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.User;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.OrgMemberInteractor;
import com.belrazo.binder.model.interactor.PersonInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractor;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.core.ContactCache;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public final class InviteLinkHandler extends LinkHandler {
    /**
     * Log tag shared with the nested callbacks, which reach it as InviteLinkHandler.TAG.
     */
    final static String TAG = "InviteLinkHandler";

    /**
     * Receives every outcome of start(); the nested callbacks reach it through their handler
     * reference, and start() calls showProgress on it directly, so it must be non-null before
     * start() runs.
     */
    final LinkListener listener;

    /**
     * Adds the invite outcomes to the base listener, whose progress, onStart and onCancelled calls
     * are also used by start() and its callbacks.
     */
    public static interface LinkListener extends LinkHandler.Listener{
        /**
         * Called with the host, token and resolved member for an org member's link, or with a null
         * token and contact when a join without a member is allowed.
         */
        void onJoinGroup(String host, String token, Contact from);
        /**
         * Called for an rm_invite link whose token resolves to no member.
         */
        void onRemoveInviteNoMember(String host, String token);
        /**
         * Called when checkPermissionAndJoin refuses a join that has no member behind the token.
         */
        void onLinkNotPermitted();
    }

    /**
     * Resolves the token in from to a conversation with its owner. A null lookup result fails with
     * code 100, the user's own token calls onSelfInvite, an admin gets a direct conversation, and
     * anyone else goes through the stored user relation. Each path ends with hideProgress followed
     * by one result call; callback may be null, and the work then still runs without reporting.
     */
    public static void handleInvite(final String from, final LinkCallback callback) {
        final PersonInteractor interactor = new OrgMemberInteractor();
        if (callback != null) {
            callback.showProgress();
        }
        interactor.getPersonByContact(null, from, new com.belrazo.binder.model.interactor.Callback<com.belrazo.binder.model.entity.Contact>() {
            @Override
            public void onCompleted(com.belrazo.binder.model.entity.Contact result) {
                // Read before the admin check because startConversation needs the current user's
                // id to form the two-person invitee list.
                OrgMember myself = MyProfileInteractorImpl.getInstance().getCurrentUser();
                if (result == null) {
                    if (callback != null) {
                        callback.hideProgress();
                        callback.onFailed(100);
                    }
                } else if (result.isMyself()) {
                    if (callback != null) {
                        callback.hideProgress();
                        callback.onSelfInvite();
                    }
                } else {
                    // check is admin
                    final boolean isAdmin = MyProfileInteractorImpl.getInstance().getCurrentUser().isAdmin();
                    // if is then start conversation
                    if (isAdmin) {
                        startConversation(result, myself);
                    } else {
                        // otherwise resolve relation
                        resolveRelation(result);
                    }
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.hideProgress();
                    // Lookup errors map to two codes: 3000 becomes 200 and anything else, e.g.
                    // 404, becomes 100. Every later error callback in this method uses the same
                    // mapping.
                    callback.onFailed(errCode == 3000 ? 200 : 100);
                }
            }

            // Prefers reuse. A cached relation with a live conversation returns that board at
            // once, a cached relation without one gets a new channel, and with no relation the
            // token is first exchanged for one.
            private void resolveRelation(com.belrazo.binder.model.entity.Contact result) {
                ContactCache cache = SessionManager.getInstance().getContactCache();
                UserRelation relation = cache.findRelation(result.getUserId());
                // findConversation is only called with a non-null relation, so conv is null
                // whenever relation is.
                UserBinder conv = relation != null ? cache.findConversation(relation) : null;
                if (conv != null) {
                    /*
                     *  Previous relation: yes
                     *  Previous conversation still exists
                     */
                    if (callback != null) {
                        callback.hideProgress();
                        callback.onJoinSucceeded(conv.getBoardId());
                    }
                } else if (relation != null) {
                    /*
                     *  Previous relation: yes
                     *  Previous conversation had be delete
                     */
                    createChannel(relation);
                } else {
                    // Query relation via invitee token
                    final UserRelationInteractor urInteractor = new UserRelationInteractorImpl();
                    urInteractor.initialize(AccountProvider.getBinderSdk(), null);
                    urInteractor.createRelationViaQrToken(from, new com.belrazo.binder.model.interactor.Callback<Map.Entry<UserRelation, String>>() {
                        @Override
                        public void onCompleted(Map.Entry<UserRelation, String> result) {
                            // The relation is the key of the returned entry; the string value is
                            // not used.
                            createChannel(result.getKey());
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            if (callback != null) {
                                callback.hideProgress();
                                callback.onFailed(errCode == 3000 ? 200 : 100);
                            }
                        }
                    });
                }
            }

            // Ends the relation path: the string returned for the new internal channel is what
            // onJoinSucceeded receives.
            private void createChannel(UserRelation relation) {
                // Create Belrazo conversation via relation
                final UserRelationInteractor urInteractor = new UserRelationInteractorImpl();
                urInteractor.initialize(AccountProvider.getBinderSdk(), null);
                urInteractor.createInternalChannel(relation, null, false, new com.belrazo.binder.model.interactor.Callback<String>() {
                    @Override
                    public void onCompleted(String result) {
                        if (callback != null) {
                            callback.hideProgress();
                            callback.onJoinSucceeded(result);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (callback != null) {
                            callback.hideProgress();
                            callback.onFailed(errCode == 3000 ? 200 : 100);
                        }
                    }
                });
            }

            // Admin path: reuses an existing conversation with the contact when the cache has one;
            // otherwise it starts a new one whose invitees are the contact and the current user.
            private void startConversation(com.belrazo.binder.model.entity.Contact result, User myself) {
                UserBinder conversation = SessionManager.getInstance().getContactCache().findConversationWith(result.getUserId());
                if (conversation != null) {
                    if (callback != null) {
                        callback.hideProgress();
                        callback.onJoinSucceeded(conversation.getBoardId());
                    }
                } else {
                    InviteesVO invitees = new InviteesVO();
                    // Contact first, current user second; both ids go to startConversation as the
                    // invitee list.
                    invitees.setUserIds(Arrays.asList(new String[]{result.getUserId(), myself.getUserId()}));

                    // Start a new conversation
                    final UserBindersInteractorImpl interactor = new UserBindersInteractorImpl();
                    interactor.startConversation(invitees, false, new com.belrazo.binder.model.interactor.Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder result) {
                            if (callback != null) {
                                callback.hideProgress();
                                callback.onJoinSucceeded(result.getBoardId());
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            if (callback != null) {
                                callback.hideProgress();
                                callback.onFailed(errCode == 3000 ? 200 : 100);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Builds the invite link for the given token.
     */
    public static String getInviteUrl(String from, boolean isUniversal) {
        String inviteUrl;
        // The universal form puts /universal before the path and appends universal=true. The HTTPS
        // domain fills the first placeholder, and from is inserted as given into the token
        // parameter; invite is one of the three actions isInviteLink accepts.
        if(isUniversal){
            inviteUrl = "%s/universal/groupjoin?action=invite&token=%s&universal=true";
        }else{
            inviteUrl = "%s/groupjoin?action=invite&token=%s";
        }

        return String.format(
                Locale.getDefault(),
                inviteUrl,
                ChatClientDelegateImpl.getInstance().getHttpsDomain(),
                from);
    }

    /**
     * Builds the QR invite link for the given token.
     */
    public static String getQrInviteUrl(String from, boolean isUniversal) {
        // Same layout as getInviteUrl, with action qr_invite, which is the value isQrInviteLink
        // checks for.
        String qrInviteUrl;
        if(isUniversal){
            qrInviteUrl = "%s/universal/groupjoin?action=qr_invite&token=%s&universal=true";
        }else{
            qrInviteUrl = "%s/groupjoin?action=qr_invite&token=%s";
        }

        return String.format(
                Locale.getDefault(),
                qrInviteUrl,
                ChatClientDelegateImpl.getInstance().getHttpsDomain(),
                from);
    }

    /**
     * Builds the rm_invite link for the given token.
     */
    public static String getRmInviteUrl(String from, boolean isUniversal) {
        // Same layout, with action rm_invite; start() handles such links differently when the
        // token has no member.
        String rmInviteUrl;
        if(isUniversal){
            rmInviteUrl = "%s/universal/groupjoin?action=rm_invite&token=%s&universal=true";
        }else{
            rmInviteUrl = "%s/groupjoin?action=rm_invite&token=%s";
        }

        return String.format(
                Locale.getDefault(),
                rmInviteUrl,
                ChatClientDelegateImpl.getInstance().getHttpsDomain(),
                from);
    }

    /**
     * Passes the uri to the registered UriListener, if any.
     */
    public static void dispatchUri(Context context, Uri uri) {
        // Does nothing when no listener is registered; otherwise the uri is passed on unchanged.
        MepClientInternal.UriListener listener = MepClientInternal.getUriListener();
        if (listener != null) {
            listener.onResult(uri);
        }
    }

    @Override
    public boolean isReady() {
        // A handler is ready only for an invite-family action with a non-empty token; the path is
        // not checked here.
        return isInviteLink(mUri);
    }

    public InviteLinkHandler(final Uri uri, final LinkListener listener) {
        super(uri);
        this.listener = listener;
    }

    /**
     * Accepts /groupjoin, optionally under /universal, with any letter case in the remainder; an
     * empty or missing path fails.
     */
    public static boolean isGroupJoinLink(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            if (path.startsWith("/universal")) {
                // Strips the 10 characters of /universal, so /universal/groupjoin becomes
                // /groupjoin; the prefix test itself is case-sensitive.
                path = path.substring(10);
            }
            if (!"/groupjoin".equalsIgnoreCase(path)) {
                com.belrazo.util.Log.d(TAG, "This is not group join link, path[{}] not matched!", path);
                return false;
            }
        }
        return true;
    }

    public static boolean isQrInviteLink(Uri uri) {
        // Compares the action case-insensitively and ignores the token, unlike isInviteLink.
        return "qr_invite".equalsIgnoreCase(uri.getQueryParameter("action"));
    }

    public static boolean isRmInviteLink(Uri uri) {
        return "rm_invite".equalsIgnoreCase(uri.getQueryParameter("action"));
    }

    public static boolean isInviteLink(Uri uri) {
        // Both conditions are required: for example, action=INVITE with an empty token returns
        // false.
        String action = uri.getQueryParameter("action");
        if ("qr_invite".equalsIgnoreCase(action)
                || "invite".equalsIgnoreCase(action)
                || "rm_invite".equalsIgnoreCase(action)) {
            String token = uri.getQueryParameter("token");
            return !TextUtils.isEmpty(token);
        }
        return false;
    }

    /**
     * Show Invalid QR Code dialog
     */
    public static void showInvalidQrCodeDialog(Context context, DialogInterface.OnClickListener listener) {
        CommonHelper.showAlertDialog(context,
                R.string.Invalid_QR_Code,
                R.string.We_were_unable_to_read_or_recognize_this_QR_code,
                R.string.Dismiss,
                listener, 0,null,false);
    }

    /**
     * Show Invalid QR Code or Invalid Link dialog
     */
    public static void showInvalidLinkDialog(Context context, boolean isQR, MXAlertDialog.AlertCallback listener) {
        // isQR picks the title and message together, so a QR failure never shows the link message
        // and vice versa.
        int title = isQR ? R.string.Invalid_QR_Code : R.string.Invalid_Link;
        int msg = isQR ?
                R.string.We_were_unable_to_read_or_recognize_this_QR_code :
                R.string.We_could_not_recognize_this_link;
        MXAlertDialog
                .showAlert(context,
                    context.getResources().getString(title),
                    context.getResources().getString(msg),
                    R.string.Dismiss,
                    listener);
    }

    /**
     * Show qr not same code dialog
     */
    public static void showQrCodeMismatchDialog(Context context, DialogInterface.OnClickListener listener) {
        String message;
        String domain = SessionManager.getInstance().getGroupManager().getOrganization().getName();
        // Phones with a non-empty organization name get the message naming that organization;
        // tablets, or an empty name, get the generic one.
        if (!DeepLinkUtil.isTablet() && !TextUtils.isEmpty(domain)) {
            message = context.getResources().getString(R.string.QR_code_must_be_from_x, domain);
        } else {
            message = context.getResources().getString(R.string.QR_code_must_be_from_this_app);
        }
        CommonHelper.showMessageDialog(context, context.getResources().getString(R.string.Not_Recognized),
                message,
                R.string.Dismiss, listener, 0, null);
    }

    /**
     * Progress and result hooks for handleInvite. onFailed receives 100 or 200, and
     * onJoinSucceeded receives a board id or the string returned by createInternalChannel.
     */
    public interface LinkCallback{
        void showProgress();

        void hideProgress();

        void onFailed(int code);

        void onJoinSucceeded(String payload);

        void onSelfInvite();
    }

    @Override
    public void start() {
        // The link's host serves as the domain for the group lookup, and the token query parameter
        // is the member lookup key.
        final String domain = mUri.getHost();
        final String token = mUri.getQueryParameter("token");
        // Progress is hidden by whichever callback ends the chain.
        this.listener.showProgress();
        SessionManager.getInstance().getGroupManager().retrieveGroupByDomain(domain, new LinkHostCallback(this, domain, token));
    }

    /**
     * Looks up the group of the link's host, then the member for the token.
     */
    class LinkHostCallback implements com.belrazo.binder.model.interactor.Callback<GroupEntity> {
        /**
         * Kept so the nested member callback can reach the listener and the link Uri.
         */
        final InviteLinkHandler handler;
        final String host, token;

        LinkHostCallback(final InviteLinkHandler handler, final String host, final String token) {
            this.handler = handler;
            this.host = host;
            this.token = token;
        }

        @Override
        public void onCompleted(GroupEntity result) {
            // The group from this step is handed to LinkMemberCallback, which needs its
            // self-signup setting if the token has no member.
            new OrgMemberInteractor().getPersonByContact(host, token, new LinkMemberCallback(this, result));
        }

        @Override
        public void onError(int errCode, String errMsg) {
            // After hiding progress, the listener gets onStart and the member lookup is skipped.
            this.handler.listener.hideProgress();
            this.handler.listener.onStart();
        }

        class LinkMemberCallback implements com.belrazo.binder.model.interactor.Callback<com.belrazo.binder.model.entity.Contact> {
            final LinkHostCallback hostCallback;
            final GroupEntity group;

            LinkMemberCallback(final LinkHostCallback callback, final GroupEntity group) {
                this.hostCallback = callback;
                this.group = group;
            }

            @Override
            public void onCompleted(com.belrazo.binder.model.entity.Contact result) {
                // Progress is hidden first on every success outcome.
                this.hostCallback.handler.listener.hideProgress();
                if (result == null) {
                    // With no member, rm_invite links report onRemoveInviteNoMember, and other
                    // actions fall through to the permission check.
                    if (InviteLinkHandler.isRmInviteLink(hostCallback.handler.mUri)) {
                        this.hostCallback.handler.listener.onRemoveInviteNoMember(host, token);
                    } else {
                        checkPermissionAndJoin();
                    }
                } else {
                    // Client users' links are cancelled. Only an org member joins with the token
                    // and contact.
                    if (result.isClientUser()) {
                        com.belrazo.util.Log.d(InviteLinkHandler.TAG, "handleLink failed, client link/QR code is NOT supported!");
                        this.hostCallback.handler.listener.onCancelled();
                    } else {
                        this.hostCallback.handler.listener.onJoinGroup(host, token, result);
                    }
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                com.belrazo.util.Log.i(
                        InviteLinkHandler.TAG,
                        "handleLink failed, retrieve group member error[code={}, msg={}]",
                        errCode, errMsg);

                // A failed member lookup is treated like a missing member, except that rm_invite
                // links are cancelled instead of reporting onRemoveInviteNoMember.
                if (InviteLinkHandler.isRmInviteLink(hostCallback.handler.mUri)) {
                    this.hostCallback.handler.listener.hideProgress();
                    this.hostCallback.handler.listener.onCancelled();
                } else {
                    this.hostCallback.handler.listener.hideProgress();
                    checkPermissionAndJoin();
                }
            }

            /**
             * Refuses when self-signup is off for the group, or when the user already has access:
             * on a tablet, an account already exists for the link host; on a phone, the SDK is
             * logged in. Only otherwise does it call onJoinGroup, with a null token and contact.
             */
            private void checkPermissionAndJoin() {
                boolean disabled = !this.group.isClientSelfSignupEnabled();
                if (((DeepLinkUtil.isTablet() && AccountManager.getInstance().findAccountByDomain(hostCallback.handler.mUri.getHost()) != null)
                        || (!DeepLinkUtil.isTablet() && MeetSdk.isLoggedIn())) || disabled) {
                    this.hostCallback.handler.listener.onLinkNotPermitted();
                } else {
                    hostCallback.handler.listener.onJoinGroup(host, null, null);
                }
            }
        }
    }
}
