package com.belrazo.binder.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.permission.PermissionHelper;

/**
 * Base of the app's fragments: the host activity, and dialogs whose buttons and custom view come
 * back to the fragment.
 */
public class BaseFragment extends Fragment implements CommonDialog.OnClickListener,
        CommonDialog.DialogViewProvider {

    protected View mRootView;
    protected final PermissionHelper mPermissionHelper = new PermissionHelper();

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /**
     * Screens that set their layout with setContentView get a plain container as their view; their
     * content is built in onInitViews and onCreateViewLazy once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = new FrameLayout(inflater.getContext());
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view == mRootView) {
            onInitViews(savedInstanceState);
            onCreateViewLazy(getArguments());
        }
    }

    protected void onInitViews(Bundle savedInstanceState) {
    }

    protected void onCreateViewLazy(Bundle extras) {
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeLazy();
    }

    protected void onResumeLazy() {
    }

    protected void setContentView(int layoutId) {
        LayoutInflater.from(getContext()).inflate(layoutId, (ViewGroup) mRootView, true);
    }

    protected void setContentView(View view) {
        ((ViewGroup) mRootView).addView(view);
    }

    public View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    /**
     * Whether the screen resizes with the soft keyboard.
     */
    protected boolean isNeedToRegisterKeyboardListener() {
        return false;
    }

    public void showProgress() {
        ProgressHelper.show(getActivity());
    }

    public void hideProgress() {
        ProgressHelper.hide();
    }

    /**
     * Back pressed while this fragment shows; true when it handled it.
     */
    public boolean handleBack() {
        return false;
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
