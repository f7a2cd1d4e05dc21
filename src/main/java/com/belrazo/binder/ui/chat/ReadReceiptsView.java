/*
 * The operations the read-receipts presenter calls: one to replace the whole receipt list and one
 * to update a single receipt.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.interactor.BinderInteractorContract;

import java.util.List;

public interface ReadReceiptsView extends BaseView {
    void showReadReceipts(List<BinderInteractorContract.SyncState> states);

    void showReadReceipt(BinderInteractorContract.SyncState state);
}
