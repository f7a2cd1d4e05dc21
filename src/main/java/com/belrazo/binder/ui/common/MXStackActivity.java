/*
 * Hosts a stack of fragments in the layout_stack container, starting from a primary fragment whose
 * class and arguments come from intent extras. onCreate inflates the layout, looks up the action
 * bar and view stub, and only then builds the primary fragment, which needs the action bar. Touch
 * events go first to the registered TouchListeners. When the primary fragment's arguments ask for
 * it, a tap outside a focused ClearFocusEditText also hides the keyboard. Back presses go to the
 * top fragment first, then pop the stack or finish the activity.
 */
package com.belrazo.binder.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearFocusEditText;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;

public class MXStackActivity extends BaseActivity2 {
    /**
     * A plain list iterated in dispatchTouchEvent, so listeners must not add or remove listeners
     * from inside onDispatchTouch.
     */
    private ArrayList<TouchListener> touchListeners = new ArrayList<>();

    /**
     * The flag is read from the primary fragment's argument bundle, not from the intent's
     * top-level extras; a missing intent or bundle yields false.
     */
    private boolean needClearFocusForEditText() {
        Intent intent = super.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("primary_fragment_args");
            if (bundle != null) {
                return bundle.getBoolean("extra_need_clear_focus_for_edittext", false);
            }
        }
        return false;
    }

    protected boolean isForceFullscreen() {
        Intent intent = super.getIntent();
        return intent != null && intent.getBooleanExtra("force_fullscreen", false);
    }

    protected void initPrimaryFragment(Bundle savedInstanceState) {
        Fragment fragment = null;
        // Only a fresh start creates and pushes the fragment. After recreation the fragment
        // manager has already restored it, so it is looked up by tag instead of being pushed a
        // second time.
        if (savedInstanceState == null) {
            Intent intent = super.getIntent();
            if (intent != null) {
                String fragClazz = intent.getStringExtra("primary_fragment_clazz");
                if (!TextUtils.isEmpty(fragClazz)) {
                    Bundle fragArgs = intent.getBundleExtra("primary_fragment_args");
                    fragment = Fragment.instantiate(this, fragClazz, fragArgs);
                    super.push(fragment, "fragment_tag_primary");
                }
            }
        } else {
            fragment = FragmentUtils.findFragmentByTag(getSupportFragmentManager(), "fragment_tag_primary");
        }

        // A null fragment, as with an empty class extra, also fails this test, so the action bar
        // is hidden.
        if (!(fragment instanceof ActionBarHost)) {
            mActionBar.setVisibility(View.GONE);
        }
    }

    public ActionBarView getActionBarView() {
        return mActionBar;
    }

    protected Fragment getTopFragment() {
        return findFragmentById(R.id.layout_stack);
    }

    @Override
    protected boolean isNeedSetStatusBarColor() {
        if (CommonHelper.isTablet(this)) {
            return false;
        }
        return super.isNeedSetStatusBarColor();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every listener sees every event before any other handling, and its boolean result is
        // ignored.
        for (TouchListener touchListener : touchListeners) {
            touchListener.onDispatchTouch(event);
        }

        if (!needClearFocusForEditText()) {
            return super.dispatchTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // A null focus or a view that is not a ClearFocusEditText counts as inside, so the
            // keyboard stays up.
            if (isTouchOutsideView(v, event)) {
                //hide soft keyboard
                CommonHelper.hideSoftKeyboard(this, v);
            }

            return super.dispatchTouchEvent(event);
        }else {
            // Same order as the base Activity uses for non-down events: the window's view
            // hierarchy first, then onTouchEvent if nothing consumed the event.
            if (getWindow().superDispatchTouchEvent(event)) {
                return true;
            }
            return onTouchEvent(event);
        }
    }

    /**
     * Bounds are strict. For a view at (100, 200) sized 50×30, only x in (100, 150) and y in (200,
     * 230) count as inside, so a touch exactly on an edge counts as outside.
     */
    public boolean isTouchOutsideView(View v, MotionEvent event) {
        if( v != null && (v instanceof ClearFocusEditText)) {
            int left_x = 0;
            int left_y = 0;
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            left_x = location[0];
            left_y = location[1];
            int top_y = location[1] + v.getHeight();
            int right_x = location[0] + v.getWidth();

            if(event.getX() > left_x && event.getX() < right_x
                        && event.getY() > left_y && event.getY() < top_y) {
                //нажали в пределах v
                return false;
            }else {
                //нажали вне v
                v.setFocusable(false);
                // Turning focusable off drops the view's current focus; turning focus in touch
                // mode back on lets a later tap focus it again.
                v.setFocusableInTouchMode(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        Fragment topFragment = getTopFragment();
        // The press is processed here unless the top fragment reports that it consumed it.
        boolean processThis = true;
        if (topFragment instanceof BaseActivity2.BackPressedHandler) {
            processThis = !((BaseActivity2.BackPressedHandler) topFragment).handleBackPressed();
        }
        if (processThis) {
            // Pop the top fragment, or finish the activity when at most one is left.
            final FragmentManager supportFragmentManager = super.getSupportFragmentManager();
            if (supportFragmentManager != null) {
                // The last entry is never popped, which would leave the container empty; the
                // activity finishes instead.
                if (supportFragmentManager.getBackStackEntryCount() > 1) {
                    supportFragmentManager.popBackStack();
                } else {
                    super.finish();
                    if (CommonHelper.isTablet(this)) {
                        super.overridePendingTransition(0, 0);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so that it covers the views inflated
        // afterwards.
        if (isForceFullscreen() && CommonHelper.isTablet(this)) {
            super.setTheme(R.style.MXTheme);
        }
        super.onCreate(savedInstanceState);
        // Touches outside the window never close the activity.
        super.setFinishOnTouchOutside(false);
        mRootView = super.getLayoutInflater().inflate(R.layout.activity_stack, null);
        super.setContentView(mRootView);
        mActionBar = (ActionBarView) super.findViewById(R.id.action_bar_view);
        mViewStub = (ViewStub) super.findViewById(R.id.view_stub);
        initPrimaryFragment(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.attachConfiguration();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSystemBackStackChanged() {
        // Runs on every back stack change; only the fragment now on top is told, and only if it
        // implements the listener.
        super.attachConfiguration();
        Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        if (topFragment instanceof BaseActivity2.BackStackChangedListener) {
            ((BaseActivity2.BackStackChangedListener) topFragment).onBackStackChanged();
        }
    }

    public interface TouchListener {
        public boolean onDispatchTouch(MotionEvent event);
    }
    /**
     * No duplicate check, so a listener added twice is called twice for each event.
     */
    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }
    public void removeTouchListener(TouchListener listener){
        touchListeners.remove(listener);
    }
}
