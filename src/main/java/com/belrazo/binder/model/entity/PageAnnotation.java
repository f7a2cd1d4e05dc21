package com.belrazo.binder.model.entity;

/**
 * An annotation on a page: the base object of a page's flow.
 */
public class PageAnnotation extends BaseEntity {

    public BinderPage getPage() {
        String pageId = getString("page");
        if (pageId == null || pageId.isEmpty()) {
            return null;
        }
        BinderPage page = new BinderPage();
        page.setObjectId(objectId);
        page.setItemId(pageId);
        return page;
    }
}
