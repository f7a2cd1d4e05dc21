/*
 * Presenter contract for the member requests screen: it exposes the binder that labels the rows,
 * and approves or denies requests singly or in bulk, after initialization with a UserBinderVO.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

public interface MemberRequestsPresenter extends Presenter<MemberRequestsView, UserBinderVO> {
    Binder getBinder();

    void approveInviteRequest(FeedItem item);

    void denyInviteRequest(FeedItem item);

    void approveAllRequests(List<FeedItem> items);

    void denyAllRequests(List<FeedItem> items);
}
