package com.belrazo.mxtp;

/**
 * Stand-in for the transport library's proxy settings.
 */
public class NetworkProxy {
    public String proxy;
    public int port;
    public boolean authorization;
    public String name;
    public String pass;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;
}
