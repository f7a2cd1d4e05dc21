/*
 * Shows every subscribed feed in one list. createIntent names SubscriptionsFragment as the
 * fragment the stack activity should host. The fragment builds a RecyclerView with a
 * GeneralFeedAdapter and acts as the adapter's click listener. It fills the adapter's feed list
 * when GeneralFeedUtil's load completes, and opens each tapped feed in GeneralFeedDetailActivity.
 */
package com.belrazo.mepsdk.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.dashboard.GeneralFeedAdapter;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;
import com.belrazo.mepsdk.util.GeneralFeedUtil;

import java.util.List;

/**
 * All the feeds of the user's subscriptions (the "More" row of the dashboard's feed card).
 */
public class SubscriptionsActivity extends MXStackActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SubscriptionsActivity.class);
        // The fragment to host is given by its full class name under the key
        // "primary_fragment_clazz".
        intent.putExtra("primary_fragment_clazz", SubscriptionsFragment.class.getName());
        return intent;
    }

    public static class SubscriptionsFragment extends Fragment implements GeneralFeedAdapter.OnFeedClickListener {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The list is the whole view; no layout file is inflated.
            RecyclerView list = new RecyclerView(inflater.getContext());
            list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            final GeneralFeedAdapter adapter = new GeneralFeedAdapter();
            adapter.setListener(this);
            list.setAdapter(adapter);
            GeneralFeedUtil.loadGeneralFeeds(new Callback<List<GeneralFeedData>>() {
                @Override
                public void onCompleted(List<GeneralFeedData> feeds) {
                    // The adapter's own list is replaced in place, so a repeated load leaves no
                    // stale or duplicate rows; notifyDataSetChanged then redraws every row.
                    adapter.getFeeds().clear();
                    adapter.getFeeds().addAll(feeds);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int errorCode, String message) {
                    // The error can arrive after the fragment is detached, when getContext() is
                    // null and no toast can be made.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return list;
        }

        @Override
        public void openFeed(GeneralFeedData feedData) {
            // The adapter's MORE_FEED row is compared by identity and opens nothing here, because
            // this screen already shows the full list.
            if (feedData != GeneralFeedAdapter.MORE_FEED) {
                startActivity(GeneralFeedDetailActivity.createIntent(getContext(), feedData));
            }
        }
    }
}
