/*
 * Callbacks for the quick-connect screen: show a QR bitmap, dismiss with an error, or open help.
 */
package com.belrazo.mepsdk.profile;

import android.graphics.Bitmap;

import com.belrazo.binder.core.mvp.BaseView;

interface QuickConnectView extends BaseView {

    void showDismissDialog();

    void showQrCode(Bitmap qrCode);

    void openQrHelp();
}
