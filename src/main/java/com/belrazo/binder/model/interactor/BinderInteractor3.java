package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Binder;

/**
 * The binder interactor under the name most screens construct it by.
 */
public class BinderInteractor3 extends BinderInteractorImpl {

    public BinderInteractor3() {
        super();
    }

    public BinderInteractor3(Binder binder) {
        super(binder);
    }
}
