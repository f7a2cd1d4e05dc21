package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Folder;

import org.parceler.Parcel;

/**
 * A folder of a binder passed between screens.
 */
@Parcel
public class BinderFolderVO extends EntityVO {

    public Folder toBinderFolder() {
        Folder folder = new Folder();
        folder.setObjectId(objectId);
        folder.setId(itemId);
        return folder;
    }
}
