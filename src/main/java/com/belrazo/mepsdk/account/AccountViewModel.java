package com.belrazo.mepsdk.account;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.data.Resource;
import com.belrazo.mepwl.config.ServerConfig;
import com.belrazo.sdk.common.ApiCallback;

/**
 * Adds an account (by password or access token) and switches to it, for the add-account screen.
 */
public class AccountViewModel extends ViewModel {

    private final MutableLiveData<AccountData> accountData = new MutableLiveData<>();
    private final MutableLiveData<Resource<AccountEntity>> switchAccountData = new MutableLiveData<>();

    public LiveData<AccountData> getAccountData() {
        return accountData;
    }

    public LiveData<Resource<AccountEntity>> getSwitchAccountData() {
        return switchAccountData;
    }

    /**
     * Signs in to the domain with an e-mail address or phone number and password, then adds the
     * account. A domain whose account is signed in already fails with error code 1.
     */
    public void login(final String domain, final String loginId, String password, final boolean isPhone) {
        if (isSignedIn(domain)) {
            accountData.setValue(new AccountData(Resource.Status.FAILED, null, false, 1));
            return;
        }
        accountData.setValue(new AccountData(Resource.Status.REQUESTING, null, false, 0));
        final String current = MepClientInternal.getBaseDomain();
        MeetSdk.setBaseDomain(domain, ServerConfig.get());
        ApiCallback<Void> linked = new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                AccountManager.getInstance().addAccountWithPhone(domain, loginId, null, isPhone, added(current));
            }

            @Override
            public void onError(int errorCode, String message) {
                stayOn(current);
                accountData.setValue(new AccountData(Resource.Status.FAILED, null, false, errorCode));
            }
        };
        if (isPhone) {
            MepClientInternal.linkWithPhoneNumber(loginId, password, null, false, linked);
        } else {
            MepClientInternal.linkWithEmail(loginId, password, null, false, linked);
        }
    }

    /**
     * Signs in to the domain with an access token (single sign-on), then adds the account.
     */
    public void loginWithToken(final String domain, final String userId, String token) {
        if (isSignedIn(domain)) {
            accountData.setValue(new AccountData(Resource.Status.FAILED, null, false, 1));
            return;
        }
        accountData.setValue(new AccountData(Resource.Status.REQUESTING, null, false, 0));
        final String current = MepClientInternal.getBaseDomain();
        MeetSdk.setBaseDomain(domain, ServerConfig.get());
        MeetSdk.loginWithToken(token, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                AccountManager.getInstance().addAccountWithId(domain, userId, added(current));
            }

            @Override
            public void onError(int errorCode, String message) {
                stayOn(current);
                accountData.setValue(new AccountData(Resource.Status.FAILED, null, false, errorCode));
            }
        });
    }

    /**
     * An account of the domain is signed in already.
     */
    public boolean hasAccountForDomain(String domain) {
        return isSignedIn(domain);
    }

    private static boolean isSignedIn(String domain) {
        AccountEntity existing = AccountManager.getInstance().findAccountByDomain(domain);
        return existing != null && existing.getStatus() == AccountEntity.LoginStatus.LOGGED_IN;
    }

    /**
     * Back on the account the app was on (if any), which the screen then switches away from.
     */
    private static void stayOn(String current) {
        if (!TextUtils.isEmpty(current)) {
            MeetSdk.setupDomain(current, null);
        }
    }

    private Callback<AccountEntity> added(final String current) {
        return new Callback<AccountEntity>() {
            @Override
            public void onCompleted(AccountEntity account) {
                stayOn(current);
                boolean switching = AccountManager.getInstance().getAccountList().size() > 1;
                accountData.setValue(new AccountData(Resource.Status.COMPLETED, account, switching, 0));
            }

            @Override
            public void onError(int errorCode, String message) {
                stayOn(current);
                accountData.setValue(new AccountData(Resource.Status.FAILED, null, false, errorCode));
            }
        };
    }

    /**
     * Makes the account the current one; offline switches without asking the server first.
     */
    public void setCurrentAccount(final AccountEntity account, boolean offline) {
        switchAccountData.setValue(new Resource<AccountEntity>(Resource.Status.REQUESTING));
        AccountManager.getInstance().switchAccountWithMode(account, offline, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                switchAccountData.setValue(new Resource<>(account, Resource.Status.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String message) {
                switchAccountData.setValue(new Resource<AccountEntity>(Resource.Status.FAILED, errorCode, message));
            }
        });
    }

    /**
     * Forgets the finished flow, so a screen that observes again does not see it replayed.
     */
    public void finishAccountFlow() {
        accountData.setValue(null);
        switchAccountData.setValue(null);
    }
}
