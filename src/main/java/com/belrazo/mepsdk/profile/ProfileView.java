/*
 * View contract driven by ProfilePresenter. To PresenceView it adds display calls for the user,
 * link lists, counts, members, binders and avatar, plus an error state and hiding of the loading
 * state.
 */
package com.belrazo.mepsdk.profile;

import android.graphics.Bitmap;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.dashboard.QuickLinkData;

import java.util.Collection;
import java.util.List;

public interface ProfileView extends PresenceView {
    void showUser(OrgMember user);

    void showQuickLinks(List<QuickLinkData> quickLinks);

    void showShortcuts(List<QuickLinkData> shortcuts);

    void showBadgeCount(int count);

    void showMembers(Collection<UserBinder> members);

    void showLinks(List<QuickLinkData> links);

    void showBinders(List<FeedItem> items);

    void showTotal(int total);

    void showAvatar(Bitmap avatar, boolean isDefault);

    void showError();

    void hideLoading();
}
