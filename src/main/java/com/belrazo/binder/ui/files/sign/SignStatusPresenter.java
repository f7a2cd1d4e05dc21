/*
 * Presenter for the signing status screen; beyond the common presenter calls it takes the binder
 * whose files are watched.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.ui.vo.BinderFileVO;

public interface SignStatusPresenter extends Presenter<SignStatusView, BinderFileVO> {
    void setBinder(Binder binder);
}
