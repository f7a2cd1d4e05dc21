/*
 * Operations the binder picker asks of its presenter: loading binders for an action id, creating a
 * binder by name, forwarding to a binder, and loading a list through a callback.
 */
package com.belrazo.binder.select;

import android.os.Bundle;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

public interface SelectBinderPresenter extends Presenter<SelectBinderView, Void> {

    void loadBinders(int actionId);

    void createBinder(final String name);

    void forwardBinder(UserBinder binder, Bundle intentArgs);

    void loadBinderList(Callback<List<UserBinder>> callback);
}
