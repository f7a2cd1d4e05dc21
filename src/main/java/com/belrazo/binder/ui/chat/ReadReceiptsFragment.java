/*
 * Shows the read receipts for a single feed item. onViewCreated creates the presenter and list,
 * unwraps the BinderFeedVO argument, then initializes the presenter with the feed's binder,
 * attaches to it and starts loading, in that order. The presenter answers with the whole receipt
 * list through showReadReceipts, then sends single updates through showReadReceipt. onDestroyView
 * detaches the presenter and cleans it up.
 */
package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.List;

public class ReadReceiptsFragment extends BaseFragment implements ReadReceiptsView, ActionBarHost, View.OnClickListener {
    /**
     * Created in onViewCreated rather than onCreate, so it is null until the view exists and is
     * re-created whenever the view is rebuilt.
     */
    private ReadReceiptsPresenter presenter;
    private RecyclerView recyclerView;
    private ReadReceiptsAdapter adapter;
    /**
     * The feed item rebuilt from the BinderFeedVO argument; it is null when that conversion yields
     * nothing.
     */
    private FeedItem binderFeed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_read_receipts_detail, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new ReadReceiptsPresenterImpl();

        recyclerView = (RecyclerView) mRootView.findViewById(R.id.read_receipts_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getHostActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is installed before the presenter starts, so receipts that arrive from the
        // load always find it.
        adapter = new ReadReceiptsAdapter(getHostActivity());
        recyclerView.setAdapter(adapter);

        // Arguments must be present here, because getArguments() is not checked for null before
        // use.
        BinderFeedVO binderFeedVO = (BinderFeedVO) Parcels.unwrap(getArguments().getParcelable("BinderFeedVO"));
        if (binderFeedVO != null) {
            binderFeed = binderFeedVO.toBinderFeed();
            if (binderFeed != null) {
                // The order matters. initialize supplies the binder that attachView uses to build
                // the interactor and read the binder id, and attachView must run before
                // loadReceipts, which needs both the interactor and the view.
                presenter.initialize(binderFeed.getUserboardRef());
                presenter.attachView(this);

                presenter.loadReceipts(binderFeed);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Guarded because the presenter exists only if onViewCreated has run.
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
        }
        super.onDestroyView();
    }

    @Override
    public ActionBarCallback getActionBarCallback(boolean multiPane) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Info);
                actionBar.setLeftImage(R.drawable.ic_chevron_left);
            }
        };
    }

    @Override
    public void showReadReceipts(List<BinderInteractorContract.SyncState> states) {
        if (adapter != null) {
            adapter.setReceipts(states);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showReadReceipt(BinderInteractorContract.SyncState state) {
        if (adapter != null) {
            adapter.updateReceipt(state);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_image) {
            getHostActivity().finish();
        }
    }
}
