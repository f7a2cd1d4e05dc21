/*
 * Draws a transaction's details into views found in one item view and keeps its step buttons in
 * step with processing. setFlow stores the item through the base class and calls refresh, which
 * sets the title and rows, rebuilds one clickable line for each document in items, and always ends
 * with update. update rebuilds each step's row and enables its action buttons only while that step
 * can act. A button tap marks transactionProcessing, hands the action to the shared
 * TransactionProcessor and redraws at once, so every button turns off until the flag is cleared by
 * reset or by outside code.
 */
package com.belrazo.binder.ui.flow.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.ui.flow.BaseItemView;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionProcessor;
import com.belrazo.binder.ui.util.FileHelper;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction shown above its feed: its title, its rows, its documents and its steps. The
 * current user's active step shows its buttons; a tap on one sends that action through
 * TransactionProcessor, and the buttons stay off while it is processed.
 */
public class DetailsView extends BaseItemView<BaseItem> {

    /**
     * What the user opens from the details.
     */
    public interface Listener {
        void onEntityAction(BaseEntity entity);

        void openDocument(String id, String name);

        void onResultReceived(int reqCode, String result);
    }

    public TextView messageView;
    /**
     * Public: while true, every step's buttons are drawn disabled; only reset here sets it back to
     * false.
     */
    public boolean transactionProcessing;
    protected final Listener detailsListener;
    private final TextView titleView;
    private final TextView rowsView;
    private final ViewGroup itemsLayout;
    private final ViewGroup stepsLayout;
    /**
     * Never null: setItems turns a null list into an empty one.
     */
    private List<BaseEntity> items = new ArrayList<>();

    public DetailsView(Context context, View itemView, ItemListener listener, Listener detailsListener) {
        super(context, itemView, listener, false);
        this.detailsListener = detailsListener;
        messageView = (TextView) itemView.findViewById(R.id.tv_transaction_message);
        titleView = (TextView) itemView.findViewById(R.id.tv_transaction_title);
        rowsView = (TextView) itemView.findViewById(R.id.tv_transaction_rows);
        itemsLayout = (ViewGroup) itemView.findViewById(R.id.layout_transaction_items);
        stepsLayout = (ViewGroup) itemView.findViewById(R.id.layout_transaction_steps);
    }

    public void setItems(List<BaseEntity> items) {
        this.items = items == null ? new ArrayList<BaseEntity>() : items;
        refresh();
    }

    /**
     * Shows the transaction again.
     */
    public void refresh() {
        // Nothing is drawn until setFlow has given an item.
        if (item == null) {
            return;
        }
        titleView.setText(item.getTitle());
        // Only a Transaction has rows; any other item shows an empty rows line.
        String[] rows = item instanceof Transaction ? ((Transaction) item).getRows() : null;
        // Rows are joined one per line: {"Amount", "Due"} shows as two lines.
        rowsView.setText(rows == null ? "" : android.text.TextUtils.join("\n", rows));
        // Old lines are removed first, so calling refresh again doesn't duplicate them.
        itemsLayout.removeAllViews();
        for (final BaseEntity entity : items) {
            TextView view = new TextView(context);
            view.setText(FileHelper.getDisplayName(entity));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailsListener == null) {
                        return;
                    }
                    // A document opens by its URL and name; any other entity goes to
                    // onEntityAction.
                    if (entity instanceof Attachment2) {
                        detailsListener.openDocument(((Attachment2) entity).getUrl(), ((Attachment2) entity).getName());
                    } else {
                        detailsListener.onEntityAction(entity);
                    }
                }
            });
            itemsLayout.addView(view);
        }
        // Steps are rebuilt with every refresh, so setItems also redraws the buttons.
        update();
    }

    /**
     * Shows the steps again, with the buttons of the active ones.
     */
    public void update() {
        if (item == null) {
            return;
        }
        stepsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final BaseItem.Participant step : item.getSteps()) {
            View row = inflater.inflate(R.layout.item_transaction_step, stepsLayout, false);
            ((TextView) row.findViewById(R.id.tv_step_title)).setText(step.getTitle());
            ViewGroup buttons = (ViewGroup) row.findViewById(R.id.layout_step_actions);
            // A step acts only when the item isn't finished, its state is 0, no tap here is being
            // processed and the processor has no action pending for this item and step.
            boolean active = !item.isFinished() && step.getState() == 0 && !transactionProcessing
                    && !TransactionProcessor.getInstance().hasPendingAction(item, step);
            for (final BaseItem.Action action : step.getActions()) {
                Button button = new Button(context);
                button.setText(action.title);
                // Steps that can't act still show their buttons, disabled.
                button.setEnabled(active);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before the action is sent, so the update right after draws every
                        // button disabled.
                        transactionProcessing = true;
                        // the processor acts on the binder's transaction item, not the user's view of it
                        BaseItem target = item instanceof Transaction ? BaseItem.create(item.getObjectId(), item.getId()) : item;
                        TransactionProcessor.getInstance().processAction(target, step, action);
                        update();
                    }
                });
                buttons.addView(button);
            }
            stepsLayout.addView(row);
        }
    }

    /**
     * Forgets the shown transaction's items.
     */
    public void reset() {
        // The item is kept: a later refresh draws the title, rows and steps again, with no
        // documents.
        items = new ArrayList<>();
        transactionProcessing = false;
        itemsLayout.removeAllViews();
        stepsLayout.removeAllViews();
    }

    @Override
    public void setFlow(BaseItem item) {
        super.setFlow(item);
        refresh();
    }

    @Override
    protected boolean isCompletable() {
        return false;
    }

    @Override
    protected String getTitle() {
        // Empty until an item is set.
        return item == null ? "" : item.getTitle();
    }

    @Override
    protected void onFocusChanged(View view, boolean hasFocus) {
    }

    @Override
    public void onItemClick(View v, int position) {
    }
}
