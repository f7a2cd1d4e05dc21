/*
 * Single-method callback that receives an SSO login URL as a Uri.
 */
package com.belrazo.mepwl.login;

import android.net.Uri;

public interface SsoUrlListener {
    void onLoginUrlReceived(Uri loginUrl);
}
