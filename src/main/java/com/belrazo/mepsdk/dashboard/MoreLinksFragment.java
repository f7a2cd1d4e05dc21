/*
 * Shows every quick link in a four-column grid, with no More tile, loaded through QuickLinksUtil
 * each time the view is created. A tap is handed to the host app's add-file listener with only the
 * link argument filled in.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.util.QuickLinksUtil;

import java.util.List;

/**
 * Every quick link, behind the "More" tile; a tap goes to the host app like the dashboard's.
 */
public class MoreLinksFragment extends Fragment implements QuickLinkAdapter.OnQuickLinkClickListener {
    public static final String TAG = MoreLinksFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(inflater.getContext());
        grid.setLayoutManager(new GridLayoutManager(inflater.getContext(), 4));
        // Integer.MAX_VALUE / 4 is 536870911 rows, and times 4 that gives 2147483644 tiles. This
        // keeps the adapter's maxTiles from overflowing while any realistic count of links fits,
        // so MORE_LINK is never shown here.
        final QuickLinkAdapter adapter = new QuickLinkAdapter(inflater.getContext(), Integer.MAX_VALUE / 4, this);
        grid.setAdapter(adapter);
        QuickLinksUtil.loadAllQuickLinks(new Callback<List<QuickLinkData>>() {
            @Override
            public void onCompleted(List<QuickLinkData> links) {
                adapter.setLinks(links);
                adapter.notifyDataSetChanged();
            }

            // A failed load leaves the grid empty.
            @Override
            public void onError(int errorCode, String message) {
            }
        });
        return grid;
    }

    @Override
    public void onQuickLinkClick(QuickLinkData link) {
        // Null when the host app has set no listener, and in that case the tap does nothing.
        MepClientInternal.AddFileListener listener = MepClientInternal.getAddFileListener();
        if (listener != null) {
            listener.onClick(null, null, link, null);
        }
    }
}
