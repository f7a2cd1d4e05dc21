package com.belrazo.binder.core;

/**
 * The meet policies in force for the meet in progress.
 */
public class PolicyManager {

    private static final PolicyManager instance = new PolicyManager();

    public static PolicyManager getInstance() {
        return instance;
    }

    /**
     * Forgets the policies of the meet that ended.
     */
    public void reset() {
    }
}
