/*
 * Shows the details of one transaction and keeps the view in step with the shared
 * TransactionProcessor. It is built either from a flow, through newInstanceFromFlow, or from a
 * Transaction, through newInstanceFromTransaction, which also stores the binder id. onCreate reads
 * these arguments back, sets up the binder helper, chat controller and presenter, and registers
 * with the processor. Processor progress is posted to the main looper to refresh the details view.
 * onDestroy unregisters and clears the active binder id that onBinderFlowLoaded sets.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.flow.FlowBinderHelper;
import com.belrazo.binder.ui.flow.base.FlowDetailsPresenter;
import com.belrazo.binder.ui.flow.transaction.TransactionDetailsFragment;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

/**
 * This fragment shows the transaction details.
 */
public class TransactionDetailFragment extends TransactionDetailsFragment implements TransactionProcessor.ProcessListener {
    public final static String TAG2 = TransactionDetailFragment.class.getSimpleName();

    /**
     * Puts a copy of the info under "BinderFlowVO" and turns off the keyboard. No "binderId"
     * argument is set, so onCreate skips the binder helper, chat controller and presenter setup on
     * this path.
     */
    public static TransactionDetailFragment newInstanceFromFlow(BinderInfo flowVO) {
        TransactionDetailFragment fragment = new TransactionDetailFragment();
        BinderFlowVO binderFlowVO = new BinderFlowVO();
        binderFlowVO.copyFrom(flowVO);
        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVO));
        bundle.putBoolean("arg_flow_detail_show_keyboard", false);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Puts a copy of the transaction under "BinderTransactionVO" and its board id under
     * "binderId". onCreate rebuilds flow from the first and uses the second to set up the binder
     * helper, chat controller and presenter.
     */
    public static TransactionDetailFragment newInstanceFromTransaction(Transaction transaction) {
        TransactionDetailFragment fragment = new TransactionDetailFragment();
        BinderTransactionVO binderFlowVO = new BinderTransactionVO();
        binderFlowVO.copyFrom(transaction);
        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderTransactionVO", Parcels.wrap(binderFlowVO));
        bundle.putString("binderId", transaction.getBoardId());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onProgress(int total, int done, int failed) {
        // TransactionProcessor may call this from a network callback thread, so the view is
        // touched only on the main looper, and only once it exists. The counts are not used here;
        // refresh lets the view re-read its own state.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TransactionDetailFragment.this.detailsView != null) {
                    detailsView.refresh();
                }
            }
        });
    }

    @Override
    public void onBinderFlowLoaded(BinderInfo info) {
        // A null info leaves flow as it was. Otherwise flow is replaced, and its board becomes the
        // active binder, before the superclass and presenter react, so both see the new flow.
        if (info != null) {
            this.flow = (BaseItem) info.getFlowObject();
            NotificationManager2.getInstance().setActiveBinderId(this.flow.getBoardId());
        }

        super.onBinderFlowLoaded(info);
        if (this.presenter != null) {
            ((FlowDetailsPresenter) this.presenter).onFlowLoaded();
        }
    }

    @Override
    protected TransactionDetailsView createFlowView() {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        // Inflated without a parent; the fragment is passed as the host and as both listener
        // arguments.
        final View view = inflater.inflate(R.layout.layout_transaction_details_v3, null, false);
        this.detailsView = new TransactionDetailsView(this.getContext(), view, this, this);
        this.detailsView.setHost(this);
        return (TransactionDetailsView) this.detailsView;
    }

    public void showDeletedDialog() {
        // With no host activity there is nothing to show the dialog in, so the call does nothing.
        if (getHostActivity() == null) {
            return;
        }
        MXAlertDialog.showAlert(getContext(), this.getString(R.string.This_transaction_has_been_deleted), R.string.Dismiss, new MXAlertDialog.AlertCallback() {
            @Override
            public void onPositiveClick() {
                TransactionDetailFragment.this.onClose();
            }
        });
    }

    @Override
    public void onBinderDeleted() {
        // Deletion is handled only while the app is in the foreground; otherwise it is ignored
        // here. Status 300 shows a dialog whose button closes the fragment, and any other status
        // uses the superclass handling.
        if (Foreground.getInstance().isInForeground()) {
            if (this.flow.getStatus() == 300) {
                this.showDeletedDialog();
            } else {
                super.onBinderDeleted();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the newInstanceFromTransaction path stores this key. Both factories always set a
        // bundle, so getArguments is expected to be non-null.
        if (this.getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO binderTransactionVO = Parcels.unwrap(this.getArguments().getParcelable("BinderTransactionVO"));
            this.flow = binderTransactionVO.toBinderTransaction();
        }

        String binderId = null;
        if (this.getArguments().containsKey("binderId")) {
            binderId = this.getArguments().getString("binderId");
        }
        // Without a binder id, binderHelper, chatController, chatConfig and the presenter's binder
        // id are left as they were.
        if (binderId != null) {
            this.binderHelper = new FlowBinderHelper(this, this.mPermissionHelper, this, this);
            this.binderHelper.setBinderId(binderId);
            this.chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderId, "ChatController");
            if (this.chatController != null) {
                this.chatConfig = this.chatController.getChatConfig();
            }
            this.presenter.setBinderId(binderId);
        }

        // The listener is registered here and removed in onDestroy, so it lives as long as the
        // fragment. The presenter gets flow, which is null unless the arguments supplied a
        // transaction.
        TransactionProcessor.getInstance().addListener(this);
        ((FlowDetailsPresenter) this.presenter).setTransaction(this.flow);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the processor from holding this fragment after destruction;
        // the active binder id is reset to null.
        TransactionProcessor.getInstance().removeListener(this);
        NotificationManager2.getInstance().setActiveBinderId(null);
    }

}
