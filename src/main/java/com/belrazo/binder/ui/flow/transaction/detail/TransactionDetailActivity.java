/*
 * Opens the details of one transaction named by a binder id and a transaction id carried as intent
 * extras. On first creation it loads the binder and searches its transactions for the one whose
 * number, written as text, equals the given id. It then pushes a details fragment for that
 * transaction. A null binder, no match or a load error each finish the activity.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The details of one transaction of a binder, opened by their ids (as from a link).
 */
public class TransactionDetailActivity extends MXStackActivity {

    /**
     * The extra keys here must stay the same as the ones onCreate reads back.
     */
    public static Intent createIntent(Context context, String binderId, String transactionId) {
        Intent intent = new Intent(context, TransactionDetailActivity.class);
        intent.putExtra("binder_id", binderId);
        intent.putExtra("transaction_id", transactionId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With saved state the lookup is skipped, so the binder is loaded and a fragment pushed
        // only on first creation.
        if (savedInstanceState != null) {
            return;
        }
        final String transactionId = getIntent().getStringExtra("transaction_id");
        new UserBindersInteractorImpl().getBinder(getIntent().getStringExtra("binder_id"), new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (binder == null) {
                    finish();
                    return;
                }
                // The link names the transaction by its number, the store by its item id.
                for (Transaction transaction : binder.retrieveTransactions()) {
                    // The number is turned into text before comparing, so a transaction numbered
                    // 42 matches the extra "42" but not "042".
                    if (String.valueOf(transaction.getTransactionId()).equals(transactionId)) {
                        push(TransactionDetailFragment.newInstanceFromTransaction(transaction), TransactionDetailFragment.TAG2);
                        return;
                    }
                }
                // The loop returns on a match, so reaching this line means no transaction had that
                // number.
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                finish();
            }
        });
    }
}
