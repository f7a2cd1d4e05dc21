/*
 * Declares the presenter contract for conversation settings: it is bound to a ChatSettingsView,
 * initialized with a UserBinder, and updates or queries those settings.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

public interface ChatSettingsPresenter extends Presenter<ChatSettingsView, UserBinder> {
    void updateSettings(boolean pub, String topic, String desc);

    boolean isPublic();

    boolean canManage();
}
