package com.belrazo.isdk.network;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.BinderSdk;

/**
 * The network as the SDK core sees it: NONE while the core is offline.
 */
public final class NetworkMonitor {
    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private NetworkMonitor() {
    }

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public BinderSdk.NetworkType getNetworkType() {
        return AccountProvider.getBinderSdk().isOnline() ? BinderSdk.NetworkType.WAN : BinderSdk.NetworkType.NONE;
    }
}
