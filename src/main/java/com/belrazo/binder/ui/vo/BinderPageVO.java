/*
 * Parceler carrier of a page's ids; toBinderPage rebuilds a BinderPage holding only the object and
 * item ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderPage;

import org.parceler.Parcel;

/**
 * A page passed between screens.
 */
@Parcel
public class BinderPageVO extends EntityVO {

    public BinderPage toBinderPage() {
        BinderPage page = new BinderPage();
        page.setObjectId(objectId);
        page.setItemId(itemId);
        return page;
    }
}
