package com.belrazo.binder.model.entity;

/**
 * An org's single sign-on identity providers: the normal one and the local one, each a name and
 * an id. Empty when the org has none.
 */
public class SsoOptions {
    public final String normalIdName;
    public final String normalIdpId;
    public final String localIdName;
    public final String localIdpId;
    /**
     * The profile fields users contact the org by, internal users and clients; empty for none.
     */
    public String internalUserField;
    public String externalUserField;

    public SsoOptions() {
        this(null, null, null, null);
    }

    public SsoOptions(String normalIdName, String normalIdpId, String localIdName, String localIdpId) {
        this.normalIdName = normalIdName;
        this.normalIdpId = normalIdpId;
        this.localIdName = localIdName;
        this.localIdpId = localIdpId;
    }
}
