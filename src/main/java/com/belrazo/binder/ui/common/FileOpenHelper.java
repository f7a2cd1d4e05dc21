package com.belrazo.binder.ui.common;

import android.content.Context;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FileEntity;

/**
 * Opens a file a flow or to-do refers to, at its pages.
 */
public class FileOpenHelper {

    /**
     * Opens the file of a to-do's attachment.
     */
    public static void openTodo(Context context, Binder binder, BinderTodo todo, BaseEntity attachment) {
        openFile(context, binder, null, attachment);
    }

    /**
     * Opens a file of the binder; entities that are not files open nothing.
     */
    public static void openFile(Context context, Binder binder, BinderInfo flow, BaseEntity entity) {
        if (entity instanceof FileEntity) {
            openPage(context, binder, (FileEntity) entity);
        } else if (entity != null) {
            FileEntity file = new FileEntity();
            file.setObjectId(entity.getObjectId());
            file.setId(entity.getId());
            openPage(context, binder, file);
        }
    }

    public static void openPage(Context context, Binder binder, FileEntity file) {
        ActivityRegistry.startFileDetails(context, binder, file, false);
    }
}
