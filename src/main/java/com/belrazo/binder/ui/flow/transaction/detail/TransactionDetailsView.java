package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.ui.flow.transaction.DetailsView;

/**
 * The details of a transaction opened by itself, from a link or the action items.
 */
public class TransactionDetailsView extends DetailsView {

    public TransactionDetailsView(Context context, View itemView, ItemListener listener, Listener detailsListener) {
        super(context, itemView, listener, detailsListener);
    }
}
