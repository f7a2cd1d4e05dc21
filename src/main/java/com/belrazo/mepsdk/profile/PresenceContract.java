/*
 * Presenter contract for loading one user's presence status into a PresenceView.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.common.mvp.Presenter;

public interface PresenceContract extends Presenter<PresenceView, Void> {

    /**
     * 根据user id 去获取用户的当前状态。
     */
    void fetchPresence();
}
