/*
 * Keeps the device's signed-in accounts in the SDK core. getAccounts reads the account ids from
 * the core and wraps each in an AccountEntity, and findAccount searches that list. addAccount,
 * deleteAccount and logoutAccount each send one request with a fresh random request id, and the
 * SDK's reply goes to the caller's Callback. deleteAccount and logoutAccount share complete for
 * that step, and logoutAccount may also tell MeetSdk that the signed-in user has logged out.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.mepsdk.MeetSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The SDK core keeps the accounts: their ids are the "accounts" list of the "accounts" object, and
 * each account is an object of its own (domain, user_id, email, status...).
 */
public class AccountInteractorImpl implements AccountInteractor {
    /**
     * Fetched once when the interactor is built, so every method on this instance works on the
     * same SDK object.
     */
    private final BinderSdk sdk = AccountProvider.getBinderSdk();

    @Override
    public List<AccountEntity> getAccounts() {
        List<AccountEntity> accounts = new ArrayList<>();
        // A null list is treated as no accounts, so the result is never null, only empty.
        List<String> ids = sdk.queryList("accounts", "", "accounts");
        if (ids != null) {
            for (String id : ids) {
                accounts.add(new AccountEntity(id));
            }
        }
        return accounts;
    }

    @Override
    public AccountEntity findAccount(String userId) {
        // The list is rebuilt from the core on every call. A null or empty userId never matches
        // and gives null, and with duplicate user ids the first account in list order wins.
        for (AccountEntity account : getAccounts()) {
            if (!TextUtils.isEmpty(userId) && TextUtils.equals(userId, account.getUserId())) {
                return account;
            }
        }
        return null;
    }

    @Override
    public void addAccount(AccountEntity.AccountInfo info, final Callback<AccountEntity> callback) {
        ApiRequest req = new ApiRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // The domain is always sent. The other fields are sent only when non-empty, so info with
        // email "" and a phone number sends just domain and phone_number.
        req.putData("domain", info.domain);
        if (!TextUtils.isEmpty(info.email)) {
            req.putData("email", info.email);
        }
        if (!TextUtils.isEmpty(info.phoneNumber)) {
            req.putData("phone_number", info.phoneNumber);
        }
        if (!TextUtils.isEmpty(info.userId)) {
            req.putData("user_id", info.userId);
        }
        if (!TextUtils.isEmpty(info.orgId)) {
            req.putData("org_id", info.orgId);
        }
        // With a null callback the request is still sent and its reply is dropped. Any reply that
        // is not a success is reported as an error.
        sdk.execute(req, (response, tag) -> {
            if (callback == null) {
                return;
            }
            if (response.isSuccess()) {
                JsonData data = response.getData();
                // If the reply has no data, the AccountEntity is built with a null id.
                callback.onCompleted(new AccountEntity(data == null ? null : data.getString("account_id")));
            } else {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    @Override
    public void deleteAccount(AccountEntity account, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // The account must not be null, since its id is read before the request is built.
        req.putData("account_id", account.getAccountId());
        sdk.execute(req, (response, tag) -> complete(response, callback));
    }

    @Override
    public void logoutAccount(AccountEntity account, boolean notify, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("LOGOUT_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("account_id", account.getAccountId());
        req.putData("notification_enabled", notify);
        // with notification on, the app hears that its signed-in user is gone (as MeetSdk.unlinkDevice tells it)
        final boolean signedIn = notify && account.isMyself();
        // The caller's callback runs first. The logout notice follows only for a successful reply,
        // and only when notify was asked for and the account was the current user when the request
        // was sent.
        sdk.execute(req, (response, tag) -> {
            complete(response, callback);
            if (signedIn && response.isSuccess()) {
                MeetSdk.getSdk().notifyLoggedOut();
            }
        });
    }

    /**
     * Shared reply handling for requests that return no result: a null callback is skipped, and
     * success completes with null.
     */
    private static void complete(JsonResponse response, Callback<Void> callback) {
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }
}
