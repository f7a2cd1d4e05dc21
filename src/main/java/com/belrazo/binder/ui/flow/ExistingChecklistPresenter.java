/*
 * Contract for the presenter that takes a BinderInfo flow and reports which existing project the
 * user picked.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.Project;

/**
 * to select existing checklist
 */
public interface ExistingChecklistPresenter extends Presenter<ExistingChecklistView, BinderInfo> {

    void selectItem(Project item);

}
