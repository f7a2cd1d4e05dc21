/*
 * Turns each binder operation here, all but registerListener and cleanup, into one request. The
 * request's type names the operation, it is addressed to the entity given to registerListener, and
 * the operation's arguments go in as data fields. Single entity arguments are sent as their ids,
 * or as null when absent. Operations that return something build a new entity from the reply's
 * "id", or a list from the reply's "items", stamped by item with the registered entity's object
 * id.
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
import com.belrazo.isdk.json.ApiRequest;

import java.util.ArrayList;

/**
 * The binder operations of BinderInteractor, each sent as one request on the entity the
 * interactor was registered for (its object and item); the reply's "id" (or "items" list) becomes
 * the entity handed back.
 */
public class EditorTypeInteractorImpl implements BinderInteractor {

    /**
     * The target of every request, set only by registerListener. While it is null, requests carry
     * null object and item ids.
     */
    private BaseEntity entity;
    private BinderListener listener;

    /**
     * Example: with a registered entity whose object id is "B1", request("SYNC_BINDERS") passes
     * "B1" and that entity's own id to ApiRequests.build.
     */
    private ApiRequest request(String type) {
        return ApiRequests.build(type, entity == null ? null : entity.getObjectId(), entity == null ? null : entity.getId());
    }

    /**
     * Reuses the given instance, giving it the registered entity's object id and the reply's id as
     * item id. A reply id "7" under object "B1" yields an entity addressed as "B1" and "7".
     */
    private <T extends BaseEntity> T item(T item, String id) {
        item.setObjectId(entity == null ? null : entity.getObjectId());
        item.setItemId(id);
        return item;
    }

    /**
     * A null list yields an empty list rather than null; order and duplicates are kept, one id per
     * element.
     */
    private static List<String> ids(List<? extends BaseEntity> items) {
        List<String> ids = new ArrayList<>();
        if (items != null) {
            for (BaseEntity item : items) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    /**
     * Nothing is sent here; this only stores the target and listener that the later calls read.
     */
    @Override
    public void registerListener(BaseEntity binderList, BinderListener listener) {
        this.entity = binderList;
        this.listener = listener;
    }

    /**
     * Load and sync send no data beyond the target and succeed with no result.
     */
    @Override
    public void loadBinders(Callback<Void> callback) {
        ApiRequest req = request("LOAD_BINDERS");
        ApiRequests.send(req, callback);
    }

    @Override
    public void syncBinders(Callback<Void> callback) {
        ApiRequest req = request("SYNC_BINDERS");
        ApiRequests.send(req, callback);
    }

    /**
     * The search's answer is a single Binder built from the reply's "id"; the id and email lists
     * go out as given.
     */
    @Override
    public void searchBinders(String subj, int flag, List<String> userIds, List<String> emails, Callback<Binder> callback) {
        ApiRequest req = request("SEARCH_BINDERS");
        req.putData("subj", subj);
        req.putData("flag", flag);
        req.putData("user_ids", userIds);
        req.putData("emails", emails);
        ApiRequests.send(req, callback, data -> item(new Binder(), data.getString("id")));
    }

    /**
     * folderId is sent as a number and binderId as a string beside the registered target. The
     * created post comes back as a PostEntity from the reply's "id".
     */
    @Override
    public void createPagesFromFile(String action, List<String> attachmentIds, String binderId, long folderId, Callback<PostEntity> callback) {
        ApiRequest req = request("CREATE_PAGES_FROM_FILE");
        req.putData("action", action);
        req.putData("attachment_ids", attachmentIds);
        req.putData("binder_id", binderId);
        req.putData("folder_id", folderId);
        ApiRequests.send(req, callback, data -> item(new PostEntity(), data.getString("id")));
    }

    /**
     * The "entity" field holds the id of the SignatureRequest argument, not of the registered
     * entity, which is already the request's target.
     */
    @Override
    public void updateBinderTitle(SignatureRequest entity, String currentName, String name, Callback<Void> callback) {
        ApiRequest req = request("UPDATE_BINDER_TITLE");
        req.putData("entity", entity == null ? null : entity.getId());
        req.putData("current_name", currentName);
        req.putData("name", name);
        ApiRequests.send(req, callback);
    }

    /**
     * removeMember and setMemberRole send the member Binder's id under "binder_member"; a null
     * member sends null.
     */
    @Override
    public void removeMember(Binder binderMember, Callback<Void> callback) {
        ApiRequest req = request("REMOVE_MEMBER");
        req.putData("binder_member", binderMember == null ? null : binderMember.getId());
        ApiRequests.send(req, callback);
    }

    @Override
    public void setMemberRole(Binder binderMember, UserEntity2 contact, Callback<Void> callback) {
        ApiRequest req = request("SET_MEMBER_ROLE");
        req.putData("binder_member", binderMember == null ? null : binderMember.getId());
        req.putData("contact", contact == null ? null : contact.getId());
        ApiRequests.send(req, callback);
    }

    /**
     * Only the listener is dropped. The registered entity stays, so later calls still address it.
     */
    @Override
    public void cleanup() {
        listener = null;
    }

    @Override
    public void setSortOrder(int type, Callback<Void> callback) {
        ApiRequest req = request("SET_SORT_ORDER");
        req.putData("type", type);
        ApiRequests.send(req, callback);
    }

    /**
     * The array is sent as its JSON text, so binders must not be null here. The reply's "id"
     * becomes a SignatureRequest.
     */
    @Override
    public void importBinders(JSONArray binders, Callback<SignatureRequest> callback) {
        ApiRequest req = request("IMPORT_BINDERS");
        req.putData("binders", binders.toString());
        ApiRequests.send(req, callback, data -> item(new SignatureRequest(), data.getString("id")));
    }

    /**
     * Only the ids of the binders are sent; a null list sends an empty id list.
     */
    @Override
    public void deleteBinders(List<Binder> binders, Callback<Void> callback) {
        ApiRequest req = request("DELETE_BINDERS");
        req.putData("binders", ids(binders));
        ApiRequests.send(req, callback);
    }

    /**
     * The binder id string is just a data field. The returned SignatureRequest is addressed under
     * the registered entity's object, not under binderId.
     */
    @Override
    public void retrieveBinder(String binderId, Callback<SignatureRequest> callback) {
        ApiRequest req = request("RETRIEVE_BINDER");
        req.putData("binder_id", binderId);
        ApiRequests.send(req, callback, data -> item(new SignatureRequest(), data.getString("id")));
    }

    @Override
    public void retrieveBinderList(Callback<List<PageElement>> callback) {
        ApiRequest req = request("RETRIEVE_BINDER_LIST");
        // Each id in the reply's "items" becomes a PageElement created with null arguments and
        // then stamped by item.
        ApiRequests.send(req, callback, data -> ApiRequests.items(data, "items", id -> item(new PageElement(null, null), id)));
    }

    @Override
    public void acceptInvite(Binder binder, Callback<Void> callback) {
        ApiRequest req = request("ACCEPT_INVITE");
        req.putData("binder", binder == null ? null : binder.getId());
        ApiRequests.send(req, callback);
    }

    @Override
    public void deleteBinderById(String binderId, Callback<Void> callback) {
        ApiRequest req = request("DELETE_BINDER_BY_ID");
        req.putData("binder_id", binderId);
        ApiRequests.send(req, callback);
    }

    @Override
    public void retrieveUsers(Callback<List<User>> callback) {
        ApiRequest req = request("RETRIEVE_USERS");
        // Same "items" mapping as retrieveBinderList, with one User per id.
        ApiRequests.send(req, callback, data -> ApiRequests.items(data, "items", id -> item(new User(), id)));
    }

    /**
     * A null user sends a null "user" field; the reply's "id" becomes a SignatureRequest in the
     * registered object.
     */
    @Override
    public void createBinder(UserEntity2 user, Callback<SignatureRequest> callback) {
        ApiRequest req = request("CREATE_BINDER");
        req.putData("user", user == null ? null : user.getId());
        ApiRequests.send(req, callback, data -> item(new SignatureRequest(), data.getString("id")));
    }

    @Override
    public void archiveBinder(SignatureRequest binder, Callback<Void> callback) {
        ApiRequest req = request("ARCHIVE_BINDER");
        req.putData("binder", binder == null ? null : binder.getId());
        ApiRequests.send(req, callback);
    }

    /**
     * The Binder passed as binderId supplies the "binder_id" field by its id. The answer is a
     * Binder from the reply's "id".
     */
    @Override
    public void updateBinderMembers(Binder binderId, String binderName, List<String> userIds, List<String> emails, Callback<Binder> callback) {
        ApiRequest req = request("UPDATE_BINDER_MEMBERS");
        req.putData("binder_id", binderId == null ? null : binderId.getId());
        req.putData("binder_name", binderName);
        req.putData("user_ids", userIds);
        req.putData("emails", emails);
        ApiRequests.send(req, callback, data -> item(new Binder(), data.getString("id")));
    }

    /**
     * Both a Binder, by its id as "binder", and a separate binderId string are sent, with the user
     * ids under the key "userid".
     */
    @Override
    public void addMembers(Binder binder, String binderId, List<String> userid, List<String> emails, Callback<Void> callback) {
        ApiRequest req = request("ADD_MEMBERS");
        req.putData("binder", binder == null ? null : binder.getId());
        req.putData("binder_id", binderId);
        req.putData("userid", userid);
        req.putData("emails", emails);
        ApiRequests.send(req, callback);
    }

    @Override
    public void setItemVisibility(SignatureRequest binder, String objectId, boolean isPrivate, Callback<Void> callback) {
        ApiRequest req = request("SET_ITEM_VISIBILITY");
        req.putData("binder", binder == null ? null : binder.getId());
        req.putData("object_id", objectId);
        req.putData("is_private", isPrivate);
        ApiRequests.send(req, callback);
    }

    /**
     * The request's id is sent with the signature and initials strings; success carries no result.
     */
    @Override
    public void applySignature(SignatureRequest request, String signature, String initials, Callback<Void> callback) {
        ApiRequest req = request("APPLY_SIGNATURE");
        req.putData("request", request == null ? null : request.getId());
        req.putData("signature", signature);
        req.putData("initials", initials);
        ApiRequests.send(req, callback);
    }

    /**
     * limit is sent unchanged, and the reply is read as one Binder id, not as a member list.
     */
    @Override
    public void retrieveBinderMembers(String id, int limit, Callback<Binder> callback) {
        ApiRequest req = request("RETRIEVE_BINDER_MEMBERS");
        req.putData("id", id);
        req.putData("limit", limit);
        ApiRequests.send(req, callback, data -> item(new Binder(), data.getString("id")));
    }

    /**
     * postId is a PostEntity sent by its id as "post_id", and feedId goes as "feed_id". The new
     * page returns as a PostEntity.
     */
    @Override
    public void createPage(String type, List<String> attachmentids, String binderid, long feedId, PostEntity postId, Callback<PostEntity> callback) {
        ApiRequest req = request("CREATE_PAGE");
        req.putData("type", type);
        req.putData("attachmentids", attachmentids);
        req.putData("binderid", binderid);
        req.putData("feed_id", feedId);
        req.putData("post_id", postId == null ? null : postId.getId());
        ApiRequests.send(req, callback, data -> item(new PostEntity(), data.getString("id")));
    }

    @Override
    public void updatePage(PostEntity byId, String subj, List<String> attachmentids, Callback<Void> callback) {
        ApiRequest req = request("UPDATE_PAGE");
        req.putData("by_id", byId == null ? null : byId.getId());
        req.putData("subj", subj);
        req.putData("attachmentids", attachmentids);
        ApiRequests.send(req, callback);
    }

    @Override
    public void deletePage(BinderComment page, Callback<Void> callback) {
        ApiRequest req = request("DELETE_PAGE");
        req.putData("page", page == null ? null : page.getId());
        ApiRequests.send(req, callback);
    }

    @Override
    public void updateComment(BinderComment comment, String text, List<String> mentions, Callback<Void> callback) {
        ApiRequest req = request("UPDATE_PAGE_COMMENT");
        req.putData("comment", comment == null ? null : comment.getId());
        req.putData("text", text);
        req.putData("mentions", mentions);
        ApiRequests.send(req, callback);
    }

    /**
     * page goes by its id, while pageId, binderId and fromId go as strings. setPageReadonly sends
     * the same four fields plus the readonly flag.
     */
    @Override
    public void updatePageSettings(Page page, String pageId, String binderId, String fromId, Callback<Void> callback) {
        ApiRequest req = request("UPDATE_PAGE_SETTINGS");
        req.putData("page", page == null ? null : page.getId());
        req.putData("page_id", pageId);
        req.putData("binder_id", binderId);
        req.putData("from_id", fromId);
        ApiRequests.send(req, callback);
    }

    @Override
    public void updatePageInfo(Page page, String currentTitle, String newTitle, String desc, Callback<Void> callback) {
        ApiRequest req = request("UPDATE_PAGE_INFO");
        req.putData("page", page == null ? null : page.getId());
        req.putData("current_title", currentTitle);
        req.putData("new_title", newTitle);
        req.putData("desc", desc);
        ApiRequests.send(req, callback);
    }

    @Override
    public void setPageReadonly(Page page, String pageId, String binderId, String fromId, boolean readonly, Callback<Void> callback) {
        ApiRequest req = request("SET_PAGE_READONLY");
        req.putData("page", page == null ? null : page.getId());
        req.putData("page_id", pageId);
        req.putData("binder_id", binderId);
        req.putData("from_id", fromId);
        req.putData("readonly", readonly);
        ApiRequests.send(req, callback);
    }

    /**
     * The only data field is sort_order; the request's target is the registered entity.
     */
    @Override
    public void deleteBinder(long sort_order, Callback<Void> callback) {
        ApiRequest req = request("DELETE_BINDER");
        req.putData("sort_order", sort_order);
        ApiRequests.send(req, callback);
    }

    /**
     * locked is sent as a boolean beside the binder id string, and no result comes back.
     */
    @Override
    public void setBinderLocked(String binderId, boolean locked, Callback<Void> callback) {
        ApiRequest req = request("SET_BINDER_LOCKED");
        req.putData("binder_id", binderId);
        req.putData("locked", locked);
        ApiRequests.send(req, callback);
    }

    /**
     * No callback is passed, so callers learn nothing of the outcome.
     */
    @Override
    public void clearLocalData() {
        ApiRequests.send(request("CLEAR_LOCAL_DATA"), null);
    }

    /**
     * attachmentids is a single string here, and the answer is one User built from the reply's
     * "id".
     */
    @Override
    public void searchUsers(int len, int start, String subj, String attachmentids, long info, List<String> location, Callback<User> callback) {
        ApiRequest req = request("SEARCH_USERS");
        req.putData("len", len);
        req.putData("start", start);
        req.putData("subj", subj);
        req.putData("attachmentids", attachmentids);
        req.putData("info", info);
        req.putData("location", location);
        ApiRequests.send(req, callback, data -> item(new User(), data.getString("id")));
    }

    /**
     * ids is a single PostEntity sent by its id, and errorCode is a list of strings sent as
     * "error_code".
     */
    @Override
    public void sharePages(PostEntity ids, int callkeyword, int mime_type, String location, List<String> errorCode, Callback<Void> callback) {
        ApiRequest req = request("SHARE_PAGES");
        req.putData("ids", ids == null ? null : ids.getId());
        req.putData("callkeyword", callkeyword);
        req.putData("mime_type", mime_type);
        req.putData("location", location);
        req.putData("error_code", errorCode);
        ApiRequests.send(req, callback);
    }
}
