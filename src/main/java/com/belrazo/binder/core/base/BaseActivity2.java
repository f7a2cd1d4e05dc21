/*
 * Uses one container, R.id.layout_stack, as a navigation stack: push replaces its content and
 * records the step on the back stack under the tag, and pop undoes the latest step.
 * attachConfiguration sets up the action bar from whatever fragment fills the container at that
 * moment. onCreate registers onSystemBackStackChanged, which subclasses may override to hear each
 * back stack change. Status bar color, dialogs and a progress indicator are shared helpers.
 */
package com.belrazo.binder.core.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewStub;

import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.mepsdk.R;

/**
 * An activity that stacks fragments in R.id.layout_stack and lets the top one set up the action
 * bar.
 */
public class BaseActivity2 extends BaseActivity implements CommonDialog.OnClickListener {

    /** A fragment that may consume back; true means it did. */
    public interface BackPressedHandler {
        boolean handleBackPressed();
    }

    /** A fragment told when it became the top of the stack again. */
    public interface BackStackChangedListener {
        void onBackStackChanged();
    }

    /**
     * Null unless a subclass sets it; attachConfiguration then does nothing.
     */
    protected ActionBarView mActionBar;
    protected View mRootView;
    protected ViewStub mViewStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isNeedSetStatusBarColor()) {
            // Subclasses keep the theme's color by returning false from isNeedSetStatusBarColor,
            // or pick another one through getTargetStatusBarColor.
            getWindow().setStatusBarColor(getTargetStatusBarColor());
        }
        // Registered once per creation; the manager calls it after every push, pop or other back
        // stack change.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onSystemBackStackChanged);
    }

    protected int getTargetStatusBarColor() {
        return ContextCompat.getColor(this, R.color.def_primary_dark_color);
    }

    protected boolean isNeedSetStatusBarColor() {
        return true;
    }

    protected void onSystemBackStackChanged() {
    }

    public void push(Fragment fragment, String tag) {
        // Replace rather than add, so only the pushed fragment stays in the container. The tag
        // names both the fragment and the back stack entry. commit runs later, so findFragmentById
        // sees the new fragment only once the transaction has executed.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_stack, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void pop() {
        getSupportFragmentManager().popBackStack();
    }

    public void showProgress() {
        ProgressHelper.show(this, null, false);
    }

    public void hideProgress() {
        ProgressHelper.hide();
    }

    public Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    public Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Whether the screen may follow the device's rotation.
     */
    protected boolean isAutoRotate() {
        return false;
    }

    public void showDialog(CommonDialog dialog, String tag) {
        dialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
    }

    /**
     * Lets the top fragment set up the action bar, and sends the bar's button clicks to it.
     */
    protected void attachConfiguration() {
        Fragment fragment = findFragmentById(R.id.layout_stack);
        if (mActionBar == null || !(fragment instanceof ActionBarHost)) {
            return;
        }
        // Clears what the previous fragment set before the new one configures the bar.
        mActionBar.reset();
        // The callback may differ by orientation, so it is asked for again each time, with the
        // current one.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ActionBarCallback callback = ((ActionBarHost) fragment).getActionBarCallback(landscape);
        if (callback != null) {
            callback.configure(mActionBar);
        }
        if (fragment instanceof View.OnClickListener) {
            View.OnClickListener listener = (View.OnClickListener) fragment;
            // Both text buttons share the fragment as their listener, so its onClick receives
            // clicks from either.
            mActionBar.findViewById(R.id.btn_left_text).setOnClickListener(listener);
            mActionBar.findViewById(R.id.btn_right_text).setOnClickListener(listener);
        }
    }
}
