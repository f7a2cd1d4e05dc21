package com.belrazo.binder.core.mvp;

import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.common.mvp.Presenter;

/**
 * A presenter-driven fragment.
 */
public class MvpFragment<P extends Presenter> extends BaseFragment2<P> {
}
