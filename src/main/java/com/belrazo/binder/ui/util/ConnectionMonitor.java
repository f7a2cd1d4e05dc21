/*
 * Watches networks that offer internet access and reports each change to one callback as CONNECTED
 * or DISCONNECTED. start registers a system network callback kept in a field, and stop unregisters
 * and clears it. Each start therefore needs a stop before the next start.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;

/**
 * Reports the device's network: 1 once it is connected, 2 when it is lost.
 */
public class ConnectionMonitor {
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;

    private ConnectivityManager.NetworkCallback networkCallback;

    public void start(final Callback<Integer> callback) {
        ConnectivityManager manager = (ConnectivityManager) AppResources.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service nothing is registered and the callback is never called.
        if (manager == null) {
            return;
        }
        // These run on a ConnectivityManager thread, not the UI thread. onAvailable fires once per
        // matching network, so CONNECTED can repeat.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                callback.onCompleted(CONNECTED);
            }

            @Override
            public void onLost(Network network) {
                callback.onCompleted(DISCONNECTED);
            }
        };
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        manager.registerNetworkCallback(request, networkCallback);
    }

    public void stop() {
        ConnectivityManager manager = (ConnectivityManager) AppResources.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A stop without a start, or a second stop, does nothing.
        if (manager != null && networkCallback != null) {
            manager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = null;
    }
}
