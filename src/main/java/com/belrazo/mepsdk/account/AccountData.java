package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.mepsdk.data.Resource;

/**
 * Where adding an account stands: requesting, added (the account, and whether it joins other
 * accounts so the app switches to it), or failed with an error code (1: already signed in).
 */
public class AccountData {
    private final Resource.Status status;
    private final AccountEntity account;
    private final boolean enabled;
    private final int errorCode;

    AccountData(Resource.Status status, AccountEntity account, boolean enabled, int errorCode) {
        this.status = status;
        this.account = account;
        this.enabled = enabled;
        this.errorCode = errorCode;
    }

    public Resource.Status getStatus() {
        return status;
    }

    public AccountEntity getAccount() {
        return account;
    }

    /**
     * True when the added account is one of several, so adding it is a switch.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public String getAccountName() {
        return account == null ? null : account.getDisplayName();
    }

    public String getAccountEmail() {
        return account == null ? null : account.getEmail();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
