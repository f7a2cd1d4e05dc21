/*
 * Parceler carrier of a transaction's item id and its board's object and item ids, enough to
 * recreate the Transaction through Transaction.create.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;

import org.parceler.Parcel;

/**
 * A transaction passed between screens.
 */
@Parcel
public class BinderTransactionVO extends EntityVO {

    String boardObjectId;
    String boardItemId;

    public void copyFrom(Transaction transaction) {
        super.copyFrom(transaction);
        // The transaction must have a board; a null board fails here.
        boardObjectId = transaction.getBoard().getObjectId();
        boardItemId = transaction.getBoard().getId();
    }

    public Transaction toBinderTransaction() {
        return Transaction.create(new UserBinder(boardObjectId, boardItemId), itemId);
    }
}
