package com.belrazo.mepsdk.profile.presence;

/**
 * A screen its presenter closes when the work is done.
 */
public interface ClosableView {

    void close();
}
