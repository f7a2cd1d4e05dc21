package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Saves a clipped web page into a binder, as a link or as an image.
 */
public interface WebClipPresenter extends Presenter<WebClipView, UserBinder> {
    void createUrlFile(String url, Folder parent, String title);

    void createImageFile(Folder parent, String path, String title, long width, long height, String ext, String orientation);
}
