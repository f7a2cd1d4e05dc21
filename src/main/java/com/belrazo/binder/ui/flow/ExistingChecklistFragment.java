/*
 * Shows a searchable list of existing checklists and hands the chosen one back to the flow.
 * onCreate unwraps the BinderFlowVO argument, builds the adapter and initializes the presenter.
 * onViewCreated wires the RecyclerView and search field, then attaches the view, which makes the
 * presenter fetch projects and push them in through showItems. Typing narrows the adapter by name
 * prefix, and selecting a row sends the project to the presenter before the keyboard is hidden.
 */
package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.entity.Project;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.List;

public class ExistingChecklistFragment extends BaseFragment2<ExistingChecklistPresenter> implements ExistingChecklistView, ActionBarHost, SearchableListAdapter.OnItemSelectedListener, View.OnClickListener {
    private RecyclerView recyclerView;
    private ClearableEditText searchField;
    private SearchableListAdapter adapter;

    /**
     * The query is stored before filtering because the adapter's matching reads its query field as
     * well as the filter constraint; the adapter stays null until onCreate has run.
     */
    private void onQueryChanged(final String query) {
        if (adapter != null) {
            adapter.setQuery(query);
            adapter.applyFilter();
        }

    }

    /**
     * Back button, no right button, titled with the Existing_List string; the transparent flag is
     * not consulted.
     */
    @Override
    public ActionBarCallback getActionBarCallback(boolean transparent) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.showBackButton();
                actionBar.hideRightButton();
                actionBar.setTitle(getString(R.string.Existing_List));
            }
        };
    }


    /**
     * Replaces the adapter's items and resets its saved full list, then redraws every row; a
     * filter already applied is not re-run on the new list.
     */
    @Override
    public void showItems(List<Project> items) {
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemSelected(Project item) {
        // A null project is ignored, so no selection is posted and the keyboard stays up.
        if (item == null) {
            return;
        }

        if (presenter != null)
            presenter.selectItem(item);

        onClose();

    }

    @Override
    public void onClick(View v) {
        // Only the left text button closes; other clicks are ignored.
        if (v.getId() == R.id.btn_left_text) {
            onClose();
        }
    }

    protected void onClose() {
        UiUtils.hideKeyboard(getHostActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before any view exists, so onViewCreated can attach it and showItems can
        // fill it.
        adapter = new SearchableListAdapter<>(this);

        // The arguments must contain a Parceler-wrapped BinderFlowVO under this key.
        BinderFlowVO flowVO = Parcels.unwrap(getArguments().getParcelable("BinderFlowVO"));

        presenter = new ExistingChecklistPresenterImpl();
        presenter.initialize(flowVO.toBinderFlow());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exist_checklist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        recyclerView.setAdapter(adapter);

        searchField = (ClearableEditText) view.findViewById(R.id.search_query);
        searchField.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextChanged(String text) {
                ExistingChecklistFragment.this.onQueryChanged(text);
            }

            @Override
            public void onClear() {

            }
        });

        // Attaching last means the fetched projects arrive after the RecyclerView already has its
        // adapter.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

}
