/*
 * Holds one FileEntity and hands its pages to the attached view; initialize must come before
 * attachView, which the fragment's onCreate and onViewCreated order ensures.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;

import java.util.List;

public class PageGroupPresenterImpl implements PageGroupPresenter {

    private PageGroupView view;
    private FileEntity document;

    @Override public void detachView() {
        view = null;
    }

    @Override  public void initialize(FileEntity document) {
        this.document = document;
    }

    @Override public void attachView(PageGroupView view) {
        this.view = view;
        // If initialize was never called, attaching shows nothing, and no other method in this
        // class pushes the pages later.
        if (document != null) {
            List<BinderPage> pages = document.getPages();
            this.view.setListItems(pages);
        }
    }

    @Override public void cleanup() {

    }
}
