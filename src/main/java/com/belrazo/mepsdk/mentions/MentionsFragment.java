package com.belrazo.mepsdk.mentions;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.ActivityAction;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MEPError;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.data.Resource;
import com.belrazo.mepsdk.widget.LineDividerDecoration;
import com.belrazo.sdk.common.ApiCallback;

import java.util.ArrayList;
import java.util.List;

public class MentionsFragment extends BaseFragment {
    private MentionsAdapter adapter;
    private MentionsViewModel viewModel;
    private Group noMentionsGroup;
    private final Observer<Resource<List<MentionItem>>> mentionsObserver = new Observer<Resource<List<MentionItem>>>() {
        @Override
        public void onChanged(Resource<List<MentionItem>> binderResource) {
            if (binderResource == null)
                return;

            Resource.Status status = binderResource.getStatus();
            if (status == Resource.Status.COMPLETED || status == Resource.Status.FAILED) {
                List<MentionItem> data = binderResource.getData();
                if (data != null && data.size() > 0) {
                    noMentionsGroup.setVisibility(View.GONE);
                    adapter.setItems(data);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setItems(new ArrayList<MentionItem>());
                    adapter.notifyDataSetChanged();
                    noMentionsGroup.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private void showNoLongerExistsDialog(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(AppResources.getString(R.string.No_longer_exists))
                .setMessage(AppResources.getString(R.string.This_content_may_have_been_deleted_or_otherwise_removed))
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mentions_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        viewModel.getMentionsLiveData().observe(this, mentionsObserver);
        viewModel.fetchMentionsList();
        viewModel.updateLastTimestamp();
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.getMentionsLiveData().removeObserver(mentionsObserver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar_mentions_list);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_mentions_list);
        adapter = new MentionsAdapter(new MentionsAdapter.OnMentionClickListener() {
            @Override
            public void onMentionClick(MentionItem item) {
                MepClientInternal.openChat(item.getUserId(), item.getMessageId(), true, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (getHostActivity() != null) {
                            getHostActivity().finish();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (errorCode == MEPError.MEPObjectNotFoundError.getCode()) {
                            ActivityQueue.getInstance().enqueue(new ActivityAction() {
                                @Override
                                public void run(Activity activity) {
                                    showNoLongerExistsDialog(activity);
                                }
                            });

                            if (getHostActivity() != null) {
                                getHostActivity().finish();
                            }
                        }
                    }
                });
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        LineDividerDecoration itemDecoration = new LineDividerDecoration();
        itemDecoration.setDividerHeight(UiUtils.dpToPx(getContext(), 0.5f));
        itemDecoration.setDividerInset(UiUtils.dpToPx(getContext(), 24.0f));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        noMentionsGroup = view.findViewById(R.id.group_no_mentions);
        viewModel = ViewModelProviders.of(this).get(MentionsViewModel.class);
    }
}
