package com.belrazo.binder.model.entity;

/**
 * A comment in a binder: a chat message, or a reply on a flow, to-do or page.
 */
public class BinderComment extends BaseEntity {

    /**
     * The page the comment is on; an empty page when it is on none.
     */
    public BinderPage getPage() {
        BinderPage page = new BinderPage();
        String pageId = getString("page");
        if (pageId != null && !pageId.isEmpty()) {
            page.setId(pageId);
            page.setObjectId(objectId);
        }
        return page;
    }
}
