/*
 * Calls connect on the SDK only for the app's connectivity action, when the device has a network
 * and the SDK is not already connected.
 */
package com.belrazo.mepsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.ui.app.BroadcastActions;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.isdk.BinderSdk;

/**
 * Reconnects the SDK core when the app reports that the network is back.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The checks short-circuit in order, so the SDK state is read only for the connectivity
        // action with a network up; an SDK that is already connected is left alone.
        if (BroadcastActions.ACTION_CONNECTIVITY.equals(intent.getAction())
                && CommonHelper.isNetworkConnected(context)
                && AccountProvider.getBinderSdk().getConnectionState() != BinderSdk.ConnectionState.CONNECTED) {
            AccountProvider.getBinderSdk().connect();
        }
    }
}
