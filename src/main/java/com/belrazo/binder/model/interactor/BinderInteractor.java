/*
 * Declares the asynchronous operations on binders, their members, pages, comments and signature
 * requests. Each reports through a Callback typed by its result, and a Callback<Void> carries only
 * success or failure. Alongside these one-shot requests, registerListener attaches a
 * BinderListener that gets pushed notices about loading, syncing and batches of binder and user
 * changes. cleanup and clearLocalData take no callback and return nothing.
 */
package com.belrazo.binder.model.interactor;

import java.util.List;

import org.json.JSONArray;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageElement;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.User;
import com.belrazo.binder.model.entity.UserEntity2;

public interface BinderInteractor {
    /**
     * Ties a BinderListener to the given entity; the listener then receives load, sync and change
     * notices over time, rather than one result per call as a Callback does.
     */
    void registerListener(BaseEntity binderList, BinderListener listener);

    /**
     * Both loadBinders and syncBinders complete with a Callback<Void>, so any binder data they
     * produce can reach callers only through a registered BinderListener or a later retrieval
     * call.
     */
    void loadBinders(Callback<Void> callback);

    void syncBinders(Callback<Void> callback);

    /**
     * Members to match can be given as user ids, as emails, or both; the result type is a single
     * Binder, not a list.
     */
    void searchBinders(String subj, int flag,  List<String> userIds, List<String> emails, Callback<Binder> callback);

    void createPagesFromFile(String action, List<String> attachmentIds, String binderId, long folderId, Callback<PostEntity> callback);

    void updateBinderTitle(SignatureRequest entity, String currentName, String name, Callback<Void> callback);

    void removeMember(Binder binderMember, Callback<Void> callback);

    void setMemberRole(Binder binderMember, UserEntity2 contact, Callback<Void> callback);

    void cleanup();

    void setSortOrder(int type, Callback<Void> callback);

    void importBinders(JSONArray binders, Callback<SignatureRequest> callback);

    void deleteBinders(List<Binder> binders, Callback<Void> callback);

    void retrieveBinder(String binderId, Callback<SignatureRequest> callback);

    /**
     * Yields a list of PageElement items, whereas retrieveBinder yields one SignatureRequest.
     */
    void retrieveBinderList(Callback<List<PageElement>> callback);

    void acceptInvite(Binder binder, Callback<Void> callback);

    void deleteBinderById(String binderId, Callback<Void> callback);

    void retrieveUsers(Callback<List<User>> callback);

    void createBinder(UserEntity2 user, Callback<SignatureRequest> callback);

    void archiveBinder(SignatureRequest binder, Callback<Void> callback);

    void updateBinderMembers(Binder binderId,
                                      String binderName,
                                      List<String> userIds,
                                      List<String> emails, Callback<Binder> callback);

    void addMembers(Binder binder, String binderId, List<String> userid, List<String> emails, Callback<Void> callback);

    void setItemVisibility(SignatureRequest binder, String objectId, boolean isPrivate, Callback<Void> callback);

    void applySignature(SignatureRequest request, String signature, String initials, Callback<Void> callback);

    void retrieveBinderMembers(String id, int limit, Callback<Binder> callback);
    /**
     * Change events carry lists, so several binders or users can be reported in one call; binders
     * and users each have their own added, updated and removed events.
     */
    interface BinderListener {
        void onLoadStarted();

        void onLoadFinished();

        void onSyncCompleted();

        void onBindersAdded(List<Binder> binders);

        void onBindersUpdated(List<Binder> binders);

        void onBindersRemoved(List<Binder> binders);

        void onUsersAdded(List<User> users);

        void onUsersUpdated(List<User> users);

        void onUsersRemoved(List<User> users);
    }

    void createPage(String type, List<String> attachmentids, String binderid, long feedId, PostEntity postId, Callback<PostEntity> callback);

    void updatePage(PostEntity byId, String subj, List<String> attachmentids, Callback<Void> callback);

    void deletePage(BinderComment page, Callback<Void> callback);

    void updateComment(BinderComment comment, String text, List<String> mentions, Callback<Void> callback);

    void updatePageSettings(Page page, String pageId, String binderId, String fromId, Callback<Void> callback);

    void updatePageInfo(Page page, String currentTitle, String newTitle, String desc, Callback<Void> callback);

    void setPageReadonly(Page page, String pageId, String binderId, String fromId, boolean readonly, Callback<Void> callback);

    void deleteBinder(long sort_order, Callback<Void> callback);

    void setBinderLocked(String binderId, boolean locked, Callback<Void> callback);

    /**
     * Like cleanup, this has no callback, so callers get no completion or error signal.
     */
    void clearLocalData();

    void searchUsers(int len, int start, String subj, String attachmentids, long info, List<String> location, Callback<User> callback);

    void sharePages(PostEntity ids, int callkeyword, int mime_type, String location, List<String> errorCode, Callback<Void> callback);
}
