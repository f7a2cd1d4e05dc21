package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.PageElement;

import java.util.List;

/**
 * Gives the items linked to a page of a binder; null until they are loaded.
 */
public interface BinderPagesProvider {
    List<PageElement> getElements(BinderPage page);
}
