package com.belrazo.binder.common.mvp;

import android.view.View;

import com.belrazo.binder.common.base.BaseFragment;

/**
 * A fragment driven by a presenter, with the root view it inflated.
 */
public class BaseFragment2<P extends Presenter> extends BaseFragment {
    protected P presenter;
    protected View mRootView;
}
