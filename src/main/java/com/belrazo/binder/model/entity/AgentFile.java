package com.belrazo.binder.model.entity;

/**
 * A file shared by an agent: the root of its folder tree.
 */
public class AgentFile extends AgentFolder {

    public boolean isPasscodeProtected() {
        return getBoolean("is_passcode_protected");
    }
}
