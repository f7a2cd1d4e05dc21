package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AccountEntity;

import java.util.List;

/**
 * The accounts (one per org domain) this device is signed in to.
 */
public interface AccountInteractor {
    List<AccountEntity> getAccounts();

    AccountEntity findAccount(String userId);

    void addAccount(AccountEntity.AccountInfo info, Callback<AccountEntity> callback);

    void deleteAccount(AccountEntity account, Callback<Void> callback);

    void logoutAccount(AccountEntity account, boolean notify, Callback<Void> callback);
}
