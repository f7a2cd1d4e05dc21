/*
 * Gives the page-group presenter a single way to hand the view the pages to list.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BinderPage;

import java.util.List;

public interface PageGroupView extends BaseView {

    void setListItems(List<BinderPage> pages);
}
