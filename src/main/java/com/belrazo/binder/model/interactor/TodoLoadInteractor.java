package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderObject;

import java.util.List;

/**
 * The signed-in user's to-dos across binders.
 */
public interface TodoLoadInteractor {

    void subscribe();

    void load(Callback<List<BinderObject>> callback);
}
