/*
 * Contract for a screen that displays a list of projects supplied by its presenter.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Project;

import java.util.List;

/**
 * to list existing checklists
 */
public interface ExistingChecklistView extends BaseView {

    void showItems(List<Project> items);

}
