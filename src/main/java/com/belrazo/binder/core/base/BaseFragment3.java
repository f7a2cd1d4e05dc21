/*
 * A ListFragment base whose subclasses set presenter and rootView; onDestroy cleans up the
 * presenter before the framework tears the fragment down. Dialogs shown through showDialog use the
 * child fragment manager and take this fragment as their view provider, whose default getView
 * returns null.
 */
package com.belrazo.binder.core.base;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHelper;

/**
 * A list screen driven by a presenter, with the root view it inflated; its dialogs' buttons and
 * custom views come back to it.
 */
public class BaseFragment3<P extends Presenter> extends ListFragment implements CommonDialog.OnClickListener,
        CommonDialog.DialogViewProvider {
    protected P presenter;
    protected View rootView;

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public void showProgress() {
        ProgressHelper.show(getActivity());
    }

    public void hideProgress() {
        ProgressHelper.hide();
    }

    public void showDialog(CommonDialog dialog, String tag) {
        dialog.setViewProvider(this);
        // The child fragment manager ties the dialog to this fragment's lifecycle rather than the
        // activity's.
        dialog.show(getChildFragmentManager(), tag);
    }

    @Override
    public void onDestroy() {
        // The presenter stays null when a subclass never set one, and cleanup is then skipped.
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
    }

    @Override
    public View getView(CommonDialog dialog) {
        return null;
    }
}
