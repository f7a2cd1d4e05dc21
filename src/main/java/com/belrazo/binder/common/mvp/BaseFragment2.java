package com.belrazo.binder.common.mvp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.common.base.BaseFragment;

/**
 * A fragment driven by a presenter, with the root view it inflated.
 */
public class BaseFragment2<P extends Presenter> extends BaseFragment {
    protected P presenter;
    protected View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        return mRootView;
    }
}
