package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * This interface represents a presenter in a web note MVP(Model-View-Presenter) architecture
 */
public interface WebNotePresenter extends Presenter<WebNoteView, UserBinder> {
    /**
     * Update the editor type of the page
     */
    void updateEditorType(BinderPage page, int type);

    /**
     * Create the image file
     *
     * @param parentFolder  The parent folder.
     * @param path          The local file
     * @param title         The title of the image
     * @param width         Pixel width
     * @param height        Pixel height
     * @param fileExtension The file extension.
     * @param exportPage default export page type.
     */
    void createImageFile(Folder parentFolder, String path, final String title, int width, int height, final String fileExtension, int exportPage);
}
