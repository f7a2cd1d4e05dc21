/*
 * Unlocking screen view: the login view plus showing an org id.
 */
package com.belrazo.mepwl.onboarding.unlock;

import com.belrazo.mepwl.login.AddAccountView;

public interface UnlockingView extends AddAccountView {
    void showOrgId(String orgId);
}
