/*
 * Ties the page-group presenter to a PageGroupView and a FileEntity model through the shared
 * Presenter contract.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.FileEntity;

public interface PageGroupPresenter extends Presenter<PageGroupView, FileEntity> {
}
