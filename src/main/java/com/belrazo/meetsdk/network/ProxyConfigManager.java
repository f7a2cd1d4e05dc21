package com.belrazo.meetsdk.network;

import com.belrazo.mxtp.NetworkProxy;

/**
 * The network proxy meet connections go through; none until one is set.
 */
public class ProxyConfigManager {

    private static final ProxyConfigManager instance = new ProxyConfigManager();

    private NetworkProxy networkProxy;

    public static ProxyConfigManager getInstance() {
        return instance;
    }

    public NetworkProxy getNetworkProxy() {
        return networkProxy;
    }
}
