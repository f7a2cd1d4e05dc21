package com.belrazo.mepsdk.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * The start-conversation card as its presenter sees it.
 */
interface StartConversationView extends BaseView {
    void onConversationStarted(UserBinder userBinder);

    void showError();
}
