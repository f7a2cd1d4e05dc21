package com.belrazo.binder.common.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrazo.binder.ui.common.CommonDialog;

/**
 * Base of the app's fragments: the host activity, and dialogs whose buttons and custom view come
 * back to the fragment.
 */
public class BaseFragment extends Fragment implements CommonDialog.OnClickListener,
        CommonDialog.DialogViewProvider {

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public void showDialog(CommonDialog dialog, String tag) {
        dialog.setViewProvider(this);
        dialog.show(getChildFragmentManager(), tag);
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
