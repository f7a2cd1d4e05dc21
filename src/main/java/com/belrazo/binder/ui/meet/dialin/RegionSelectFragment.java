/*
 * Lets the user pick a dial-in location from a list and hands the choice back to the calling
 * activity. onCreate reads the current location and number from the arguments and creates the
 * presenter. onViewCreated builds a DialInAdapter with that pair so the current entry is marked,
 * then attaches the presenter, which fills the adapter through setListItems. Tapping a row
 * finishes the host activity with RESULT_OK and that row's location and number. Cancel just
 * finishes the host activity.
 */
package com.belrazo.binder.ui.meet.dialin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.MeetDialInNumber;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.mepsdk.R;

import java.util.List;

public class RegionSelectFragment extends BaseFragment implements RegionView, ActionBarHost, AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView listView;
    private DialInAdapter adapter;
    private RegionPresenter presenter;
    private String initialLocation;
    private String initialNumber;

    private void onClose() {
        UiUtils.finishActivity(getHostActivity());
    }

    @Override
    public ActionBarCallback getActionBarCallback(boolean showClose) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.country_or_region);
                actionBar.reset();
                actionBar.setRightText(R.string.Cancel);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            onClose();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys are the ones DialInFragment puts into the arguments. The values are used only
        // to mark the current row in the adapter.
        initialLocation = (String) super.getArguments().get("extra_key_location");
        initialNumber = (String) super.getArguments().get("extra_key_number");
        presenter = new RegionPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_region, container, false);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops the presenter's view reference. The list is loaded again on the next attach.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        MeetDialInNumber item = adapter.getItem(position);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        // These are the keys DialInFragment.onActivityResult reads back.
        bundle.putString("extra_key_location", item.getLocation());
        bundle.putString("extra_key_number", item.getNumber());
        data.putExtras(bundle);
        UiUtils.finishWithResult(getHostActivity(),Activity.RESULT_OK,data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) mRootView.findViewById(android.R.id.list);
        // The adapter must exist before attachView, since setListItems drops the list while
        // adapter is null.
        adapter = new DialInAdapter(getHostActivity(), initialLocation, initialNumber);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void setListItems(List<MeetDialInNumber> numbers) {
        if (adapter != null) {
            adapter.setItems(numbers);
        }
    }
}
