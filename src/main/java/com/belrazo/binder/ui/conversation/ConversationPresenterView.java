/*
 * Lists the display operations a conversation presenter can ask its screen to perform: loading,
 * empty and read-only states, showing entities and binder info, opening files, pages, to-dos and
 * signature files, scrolling, toggling header, footer and banner, and reporting errors or
 * messages. It declares no behaviour of its own; whatever implements it decides how each call is
 * shown.
 */
package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;

public interface ConversationPresenterView extends BaseView {

    void showErrorDialog(int errorCode, String message);

    /**
     * Paired with hideLoadingState; nothing here enforces the pairing, so callers have to hide
     * what they show.
     */
    void showLoadingState();

    void hideLoadingState();

    void refreshConversation();

    void closeConversation();

    void onConversationLoaded();

    /**
     * Paired with hideEmptyState in the same way.
     */
    void showEmptyState();

    void openSignatureFile(SignatureFile file);

    void hideEmptyState();

    void setComment(String comment);

    void showEntities(ArrayList<EntityVO> entitys);

    void updateBinderInfo(BinderInfo binderInfo);

    void scrollToLatest();

    void reloadFeeds();

    void openFile(FileEntity fileEntity);

    void shareFile(FileEntity fileEntity);

    void showReadOnlyState();

    void onBinderObjectUpdated(BinderObject localObject);

    void setTitle(String title);

    void openPage(BinderPage binderPage);

    void showMember(Member member);

    void onBinderChanged(String binderId);

    void setOnlyMyAnnotation(boolean onlyMyAnnotation);

    void showFeedItem(FeedItem feedItem);

    void openTodo(BinderTodo todo);

    void clearInputBox();

    /**
     * Each boolean-taking toggle shows the part on true and hides it on false.
     */
    void showFooter(boolean show);

    void scrollToTime(long timestamp);

    void updateCount(int count);

    void showHeader(boolean show);

    void showMoreOptions();

    void hideMoreOptions();

    void showFileInfo(String fileName, long size);

    void showBanner(boolean show);

    /**
     * Takes a code and text like showErrorDialog, but is declared separately, so implementers can
     * present the two differently.
     */
    void showMessage(int code, String message);

    void onActionFinished();
}
