/*
 * Quick-connect presenter contract: QR availability, a connection request and a share URL.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.common.mvp.Presenter;

interface QuickConnectPresenter extends Presenter<QuickConnectView, Void> {

    boolean isQrCodeAvailable();

    String requestConnection();

    String getShareUrl();
}
