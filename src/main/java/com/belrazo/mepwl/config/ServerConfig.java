package com.belrazo.mepwl.config;

/** The server settings used when the base domain changes. */
public class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();

    public static ServerConfig get() {
        return instance;
    }
}
