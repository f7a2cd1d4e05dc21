/*
 * Binds a list row to a FileListItem and its position, shows the item's title, and marks the row
 * activated when the shared SelectionModel is in selection mode and has that position checked. In
 * selection mode a tap flips the checked state in the model, redraws the row, then reports the new
 * state; otherwise it is reported as a plain click. bind only stores state, so refresh must follow
 * it for the title and activation to show.
 */
package com.belrazo.binder.ui.files;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.folder.presenter.FolderSelectionListener;
import com.belrazo.binder.folder.presenter.ViewMode;
import com.belrazo.mepsdk.R;

/**
 * A row of a file list: the entry's title, and in selection mode its checked state. Taps and long
 * presses go to the listener with the row's position.
 */
public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private final SelectionModel selectionModel;
    private final FolderSelectionListener listener;
    private final TextView titleView;
    private FileListItem item;
    /**
     * The position last given to bind; selection is keyed by it, not by the item.
     */
    private int position;

    public FileViewHolder(View itemView, SelectionModel selectionModel, boolean showDetails, boolean showMore,
                          FolderSelectionListener listener, boolean dragEnabled) {
        super(itemView);
        this.selectionModel = selectionModel;
        this.listener = listener;
        this.titleView = (TextView) itemView.findViewById(R.id.tv_title);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void bind(FileListItem item, int position, boolean enabled, ViewMode mode) {
        this.item = item;
        this.position = position;
        itemView.setEnabled(enabled);
    }

    public void refresh() {
        if (titleView != null && item != null) {
            titleView.setText(item.getTitle());
        }
        itemView.setActivated(selectionModel.isSelectionMode() && selectionModel.isSelected(position));
    }

    @Override
    public void onClick(View v) {
        if (selectionModel.isSelectionMode()) {
            // The model is updated before the listener hears of it, so the listener already sees
            // the new state.
            boolean checked = !selectionModel.isSelected(position);
            selectionModel.setSelected(position, checked);
            refresh();
            listener.onItemChecked(v, position, getItemId(), checked);
        } else {
            listener.onItemClick(v, position, getItemId());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        listener.onItemLongClick(v, position, getItemId());
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }
}
