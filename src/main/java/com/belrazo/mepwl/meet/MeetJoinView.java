package com.belrazo.mepwl.meet;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * View driven by the join presenter. Each dialog it shows finishes the activity when dismissed.
 */
public interface MeetJoinView extends BaseView {
    /**
     * Show host is not contact error message.
     */
    void showContactHostDialog();

    /**
     * The meeting does not exist or was cancelled by the host.
     */
    void showMeetingNotExist();

    /**
     * Handle binder.
     */
    void handleMeetingBinder(UserBinder binder, boolean isPrivate);

    /**
     * Show no internet dialog.
     */
    void showNoInternetDialog();

    /**
     * Called with the meeting's group entity. The activity then opens the link, starts onboarding,
     * or shows a dialog.
     */
    void onBinderLoaded(GroupEntity binder);

    void showError(String msg);
}
