package com.belrazo.mepsdk.chats;

import android.os.Bundle;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.sdk.meet.impl.MeetImpl;

import java.util.List;

/**
 * The conversations tab as its presenter sees it. Search results come as the local matches
 * followed by the server hits that are not among them.
 */
interface ChatListView extends BaseView {
    void showItems(List<ChatListItem> items);

    void setUnreadCount(int unread);

    void replaceSearchResults(List<ChatListItem> localItems, List<ChatListItem> serverItems);

    void appendSearchResults(List<ChatListItem> localItems, List<ChatListItem> serverItems);

    void showHostAvailable(String hostName);

    void showToast(String message);

    void showCallScreen(MeetImpl meet, Bundle args);
}
