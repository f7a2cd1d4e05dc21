/*
 * Shows a transaction flow's details in a DetailsView and relays updates from a
 * TransactionPresenter into it. Once the binder flow loads, the presenter loads the transaction,
 * then its steps, then its participants, and each presenter callback ends in a `setItems`, `reset`
 * or `update` call on the view. A handler runs a staged timeout: message 1 shows a waiting text
 * and schedules message 2 after half the flow timeout. Message 2 ends processing if the pending
 * step is still in state 0, and message 3 ends processing outright and cancels both stages. File
 * and page entities are downloaded only after a permission grant, and each download result is
 * passed back to the presenter.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.BaseItem.Participant;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Acts as the TransactionView the presenter calls back into, and as the DetailsView.Listener, so
 * the view's entity actions come back here.
 */
public class TransactionDetailsFragment extends
        AbsFlowDetailsFragment<TransactionPresenter, BaseItem, DetailsView> implements
        TransactionView, DetailsView.Listener {
    public static final String TAG = TransactionDetailsFragment.class.getSimpleName();
    /**
     * Created in `createFlowView` and null until then, so every callback that touches it checks
     * for null first.
     */
    public DetailsView detailsView;
    /**
     * The step whose progress the timeout handler watches; it is cleared whenever processing stops
     * and when the fragment is destroyed.
     */
    private Participant pendingStep = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * `what` selects the stage (1, 2 or 3).
     */
    private Handler timeoutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // first step timeout: show the waiting message and schedule the second one
                case 1: {
                    if (detailsView != null) {
                        detailsView.messageView.setText(getString(R.string.Please_wait_we_re_working_on_it));
                    }
                    // The second stage waits half the flow timeout; for example, a timeout of
                    // 10000 ms fires stage 2 5000 ms after stage 1 runs, which needs `flow` to be
                    // set by then.
                    timeoutHandler.sendEmptyMessageDelayed(2,
                            flow.getTimeout() / 2);
                    Log.i(TAG, "UPDATE_TRANSACTION_STEP_TIMEOUT_1");
                }
                break;

                // second step timeout: stop processing if the step is still in state 0
                case 2: {
                    // If the step has left state 0 before this fires, the view keeps its
                    // processing state and nothing is refreshed.
                    if (pendingStep != null && pendingStep.getState() == 0) {
                        detailsView.transactionProcessing = false;
                        pendingStep = null;
                        if (detailsView != null) {
                            // Content is refreshed first, so the following `update` redraws from
                            // the refreshed data.
                            refreshContent();
                            detailsView.update();
                        }
                    }
                    Log.i(TAG, "UPDATE_TRANSACTION_STEP_TIMEOUT_2");
                }
                break;

                // stop processing and cancel pending timeouts
                case 3: {
                    detailsView.transactionProcessing = false;
                    pendingStep = null;
                    if (detailsView != null) {
                        refreshContent();
                        detailsView.update();
                    }
                    // Removing queued stages 1 and 2 keeps a stale timeout from cutting short a
                    // later step after processing has already stopped.
                    if (timeoutHandler != null) {
                        pendingStep = null;
                        timeoutHandler.removeMessages(1);
                        timeoutHandler.removeMessages(2);
                    }
                    Log.i(TAG, "STOP_TRANSACTION_PROCESSING");
                }
                break;
            }
        }
    };

    @Override
    public void refreshContent() {
        // With no host activity, for example after the fragment detaches, the refresh is skipped
        // entirely.
        if (getHostActivity() == null) {
            return;
        }

        if (detailsView != null) {
            detailsView.refresh();
        }
    }

    @Override
    public void onResultReceived(int reqCode, String result) {

    }

    @Override
    public void onBinderFlowLoaded(BinderInfo binder) {
        // The base class handles the loaded binder first; the presenter then loads the
        // transaction, the steps and the participants in that order, and nothing loads if no
        // presenter exists.
        super.onBinderFlowLoaded(binder);

        TransactionPresenter controller = presenter;
        if (controller != null) {
            controller.loadTransaction();
            controller.loadSteps();
            controller.loadParticipants();
        }
    }

    @Override
    protected DetailsView createFlowView() {
        // Inflated without a parent and without attaching; the fragment is passed to DetailsView
        // twice, as both of its callback arguments.
        final View view = LayoutInflater.from(getHostActivity())
                .inflate(R.layout.layout_transaction_details_2, null, false);

        detailsView = new DetailsView(getContext(), view, this, this);
        return detailsView;
    }

    @Override
    protected TransactionPresenter createController() {
        return new TransactionPresenter();
    }

    @Override
    public void openFlowDetail() {

    }

    @Override
    public void openDocument(String id, String name) {
        // The entity id is parsed as a URI and handed to DownloadUtils together with the display
        // name.
        DownloadUtils.openUri(getHostActivity(), Uri.parse(id), name);
    }

    @Override
    public void setTransactionItems(List<BaseEntity> items) {
        if (detailsView != null) {
            detailsView.setItems(items);
        }
    }

    @Override
    public void resetDetailsView() {
        if (detailsView != null) {
            detailsView.reset();
        }
    }

    @Override
    public void onStepsLoaded(List<Participant> participants) {
        if (detailsView != null) {
            detailsView.update();
        }
    }

    @Override
    public void onFeedRemoved(BaseEntity entity) {
        if (detailsView != null) {
            detailsView.update();
        }
    }

    @Override
    public void onStepsUpdated(List<Participant> participants) {
        if (detailsView != null) {
            detailsView.update();
        }
    }

    @Override
    public void onStepsRemoved(List<Participant> participants) {
        if (detailsView != null) {
            detailsView.update();
        }
    }

    @Override
    protected void onBuildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    protected void updateBackButton() {
        // After the base class updates the back button, the action bar is reset.
        super.updateBackButton();

        ActionBarView actionBarView = actionBar;
        if (actionBarView != null) {
            actionBarView.reset();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only stages 1 and 2 are cancelled, so no waiting-text or timeout stage fires after the
        // fragment is destroyed.
        if (timeoutHandler != null) {
            pendingStep = null;
            timeoutHandler.removeMessages(1);
            timeoutHandler.removeMessages(2);
        }
        // Also empties the app-wide pending-steps collection held by the AppResources singleton.
        AppResources.getInstance().getPendingSteps().clear();
    }

    @Override
    protected void onAfterActionBar() {
        // Without a flow there is no title to show, so the method logs a warning and returns.
        if (flow == null) {
            Log.w(TAG, "updateTitle: base object not initialized!");
            return;
        }
        // The title is only replaced when the flow title is non-empty, so an empty title leaves
        // the current one unchanged.
        if (actionBar != null && !TextUtils.isEmpty(flow.getTitle())) {
            actionBar.setTitle(flow.getTitle());
        }
    }

    @Override
    public void onEntityAction(final BaseEntity entity) {
        FragmentActivity host = getHostActivity();
        // Without a host activity there is nothing to request permission from, so the action is
        // dropped.
        if (host == null) {
            return;
        }

        if (entity instanceof FileEntity) {
            // Both entity branches use the same permission request code, and the download starts
            // only inside `onGranted`.
            mPermissionHelper.requestPermission(host, 20160,
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted(int requestCode) {
                            // A file entity is downloaded with the flag `false` and a page with
                            // `true`. Results reach the presenter only if it is still non-null
                            // when the callback fires.
                            DownloadUtils.downloadEntity(getHostActivity(), presenter, (FileEntity) entity,
                                    false, new DownloadUtils.Callback() {
                                        @Override
                                        public void onDownloaded(String binderId, Attachment2 attachment) {
                                            if (presenter != null) {
                                                presenter.onDownloaded(binderId, attachment);
                                            }
                                        }

                                        @Override
                                        public void onPagesDownloaded(String binderId, List<BinderPage> pages, boolean append) {
                                            if (presenter != null) {
                                                presenter.onPagesDownloaded(binderId, pages, append);
                                            }
                                        }
                                    });
                        }
                    });
        } else if (entity instanceof BinderPage) {
            // A page entity follows the same permission-then-download path as a file through
            // `downloadPage`; any other entity type is ignored.
            mPermissionHelper.requestPermission(host, 20160,
                    new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted(int requestCode) {
                            DownloadUtils.downloadPage(getHostActivity(), presenter, (BinderPage) entity, true,
                                    new DownloadUtils.Callback() {
                                        @Override
                                        public void onDownloaded(String binderId, Attachment2 attachment) {
                                            if (presenter != null) {
                                                presenter.onDownloaded(binderId, attachment);
                                            }
                                        }

                                        @Override
                                        public void onPagesDownloaded(String binderId, List<BinderPage> pages, boolean append) {
                                            if (presenter != null) {
                                                presenter.onPagesDownloaded(binderId, pages, append);
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

}
