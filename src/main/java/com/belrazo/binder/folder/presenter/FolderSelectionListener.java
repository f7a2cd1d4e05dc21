/*
 * Callbacks a folder list sends for clicks, selection, focus, check changes and long presses on a
 * row, each with the row's position and id, plus one when the shown pair of folders changes.
 */
package com.belrazo.binder.folder.presenter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrazo.binder.model.entity.Folder;

/**
 * Row events of a folder list.
 */
public interface FolderSelectionListener {
    void onItemClick(View v, int position, long id);

    void onItemSelected(View v, int position, long id);

    void onItemFocused(View v, int position, long id);

    void onItemChecked(View v, int position, long id, boolean checked);

    /**
     * The only callback with a result, and it gets the list itself rather than the row's view.
     */
    boolean onItemLongPressed(RecyclerView rv, int position, long id);

    void onItemLongClick(View v, int position, long id);

    void onFolderPairChanged(Folder from, Folder to);
}
