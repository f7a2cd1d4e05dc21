/*
 * Lays out a flow screen as a list whose header is the subclass's flow view and whose items come
 * from a FlowAdapter, with the comment input below. The presenter comes from createController in
 * onCreate; it is attached in onViewCreated only after the list and input exist, detached in
 * onDestroyView and cleaned up in onDestroy. The input box shows only while isAllowed holds, which
 * here means a flow is set. Action bar setup goes through hooks that subclasses may override.
 */
package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.core.mvp.MvpFragment;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.mepsdk.R;

/**
 * A flow object (flow) shown by its own view (A) above its feed, with a comment input below.
 * Subclasses make the view and the presenter; the presenter is initialized on create, attached
 * once the views exist and cleaned up on destroy.
 */
public abstract class BaseFlowFragment<P extends BaseFlowPresenter, E extends BaseEntity, A extends RecyclerView.ViewHolder>
        extends MvpFragment<P> implements BaseFlowView, ActionBarHost {
    protected E flow;
    protected E binderFlow;
    protected Binder binder;
    protected A flowView;
    protected FlowAdapter feedAdapter;
    protected FlowBinderView inputController;
    protected View inputBox;
    protected View bookmarkButton;
    protected ActionBarView actionBar;

    protected abstract A createFlowView();

    protected abstract P createController();

    protected String getBinderId() {
        return flow != null ? flow.getBinderId() : null;
    }

    /**
     * Whether the user may add to the flow's feed.
     */
    protected boolean isAllowed() {
        return flow != null;
    }

    protected void updateInputBoxVisibility() {
        if (inputBox != null) {
            inputBox.setVisibility(isAllowed() ? View.VISIBLE : View.GONE);
        }
    }

    protected void bindActionViews(View view) {
    }

    protected void onAfterActionBar() {
    }

    protected void onBuildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createController();
        // The cast selects the BinderInfo overload of initialize; with null the presenter gets a
        // board interactor but no flow interactor.
        presenter.initialize((BinderInfo) null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_flow_details, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        feedAdapter = new FlowAdapter();
        flowView = createFlowView();
        // The flow view's root is handed to the adapter as its header, so createFlowView must
        // return a holder whose itemView is ready.
        feedAdapter.setHeaderView(flowView.itemView);
        recyclerView.setAdapter(feedAdapter);
        // Long presses on the list open a context menu, which onBuildContextMenu fills.
        registerForContextMenu(recyclerView);

        inputController = FlowBinderView.newInstance();
        inputController.init(getActivity(), view);
        inputBox = view.findViewById(R.id.layout_input_box);
        // Runs once inputBox is found; if flow is still null at this point, the box is hidden.
        updateInputBoxVisibility();
        // Attaching last means presenter callbacks find every view above already set.
        presenter.attachView(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        onBuildContextMenu(menu, v, menuInfo);
    }

    @Override
    public ActionBarCallback getActionBarCallback(boolean landscape) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // The bar is stored before the hooks run, so bindActionViews and onAfterActionBar
                // can already use it.
                actionBar = actionBarView;
                bindActionViews(actionBarView);
                onAfterActionBar();
            }
        };
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Only the view link goes here; the presenter itself lives on until cleanup in
            // onDestroy.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void showProgress() {
        ProgressHelper.show(getHostActivity(), null, false);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.hide();
    }

    @Override
    public void onClose() {
        // getActivity is null once the fragment is detached, and closing then does nothing.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
