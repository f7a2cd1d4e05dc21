/*
 * Drives a RecyclerView that lists a folder's subfolders and files under two section headers.
 * Callers add entries with addFolder and addFile, which insert the section header on first use.
 * Neither method notifies the RecyclerView, so sortItems must follow to order the list and refresh
 * it. The sort puts the folder header and folders first, then the file header and files, newest
 * first within each section; items flagged first or second group go ahead of all of these. Every
 * view holder shares one SelectionModel and the listener given at construction.
 */
package com.belrazo.binder.folder.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.folder.presenter.FolderSelectionListener;
import com.belrazo.binder.folder.presenter.ViewMode;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.GridSpec;
import com.belrazo.binder.ui.files.FileListItem;
import com.belrazo.binder.ui.files.FileViewHolder;
import com.belrazo.binder.ui.files.SelectionModel;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter for the folders and files of a folder
 */
public class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> {
    private List<FileListItem> items = new ArrayList<>();
    /**
     * Static, so all adapters share these two headers and each new adapter replaces them; the
     * contains checks in addFile and addFolder compare against whichever instance is current.
     */
    private static FileListItem folderHeader;
    private static FileListItem fileHeader;
    /**
     * Handed to every view holder so they all read the same selection state; setSelectionMode
     * updates it.
     */
    private SelectionModel selectionModel = new SelectionModel();
    private FolderSelectionListener listener;

    public FileListAdapter(FolderSelectionListener listener) {
        this.listener = listener;
        folderHeader = FileListItem.createFolderHeader(AppResources.getString(R.string.Folders));
        fileHeader = FileListItem.createFileHeader(AppResources.getString(R.string.Files));
    }

    /**
     * Sets a fixed row height from the second entry of the tablet or phone item-size array, scaled
     * by screen density and truncated to int, e.g. 80 × 2.5 = 200 pixels; the width fills the
     * parent.
     */
    private void applyGridSize(Context context, View view) {
        float density = UiUtils.getScreenDensity(context);

        float height;
        if (CommonHelper.isTablet(context)) {
            height = GridSpec.TABLET_ITEM_SIZE[1];
        } else {
            height = GridSpec.PHONE_ITEM_SIZE[1];
        }
        view.setLayoutParams(new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * density)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Headers map to type 1, folders to 2 and everything else to 9, which onCreateViewHolder
     * inflates as list rows.
     */
    @Override
    public int getItemViewType(int position) {
        FileListItem item = items.get(position);
        if (item.isFolderHeader() || item.isFileHeader()) {
            return 1;
        } else if (item.isFolder()) {
            return 2;
        } else {
            return 9;
        }
    }

    /**
     * Adds the Files header before the first file only; nothing is notified, so call sortItems
     * afterwards to place and show the item.
     */
    public void addFile(FileEntity file) {
        if (!items.contains(fileHeader)) {
            this.items.add(fileHeader);
        }
        this.items.add(FileListItem.fromFile(file));
    }

    /**
     * Same as addFile but with the Folders header; adding two folders to an empty list gives
     * [header, folder, folder].
     */
    public void addFolder(Folder folder) {
        if (!items.contains(folderHeader)) {
            this.items.add(folderHeader);
        }
        this.items.add(FileListItem.fromFolder(folder));
    }

    /**
     * Empties the list without notifying; callers rebuild it and call sortItems, which issues the
     * full refresh.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Throws for a position outside the list; returns null only if the list itself is null.
     */
    public FileListItem getItem(int position) {
        if (items == null) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        // Every row is bound in ViewMode.LIST whatever its type, then refreshed.
        holder.bind(items.get(position), position, true, ViewMode.LIST);
        holder.refresh();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Picks the row layout by view type; types 3 to 7 also get the fixed height from
        // applyGridSize, and unknown types fall back to the file list row.
        View v;
        switch (viewType) {
            case 1: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
                break;
            }

            case 2: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            }

            case 3: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            }

            case 4: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            }

            case 5: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            }

            case 6: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            }

            case 7: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
                applyGridSize(parent.getContext(), v);
                break;
            }

            case 8: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;
            }

            case 9: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
            }

            default: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
            }
        }

        return new FileViewHolder(v, selectionModel, false, false, listener, false);
    }

    /**
     * Sorts in place with sortComparator and then redraws the whole list, which is also the only
     * refresh that the add and clear methods get.
     */
    public void sortItems() {
        Collections.sort(items, sortComparator);
        super.notifyDataSetChanged();
    }

    /**
     * Does nothing when the mode is unchanged or there is no model; leaving selection mode clears
     * the selection first so no stale checks remain, then all rows are redrawn.
     */
    public void setSelectionMode(boolean isSelectionMode) {
        if (selectionModel == null || selectionModel.isSelectionMode() == isSelectionMode)
            return;

        if (!isSelectionMode) {
            // Clear all selection items
            selectionModel.clearSelection();
        }
        selectionModel.setSelectionMode(isSelectionMode);

        super.notifyDataSetChanged();
    }

    /**
     * Order is: the folder header, first-group items, second-group items, folders newest first,
     * the file header, then other items newest first, with preferred items ahead on equal
     * timestamps. Example with no group flags: [file A t=3, Files header, folder F t=2, Folders
     * header, file B t=7] sorts to [Folders header, F, Files header, B, A].
     */
    public Comparator<FileListItem> sortComparator = new Comparator<FileListItem>() {
        @Override
        public int compare(FileListItem item1, FileListItem item2) {
            if (item1.isFolderHeader()) {
                return -1;
            } else if (item2.isFolderHeader()) {
                return 1;
            } else if (item1.isFirstGroup()) {
                return item2.isFirstGroup() ? 0 : -1;
            } else if (item2.isFirstGroup()) {
                return 1;
            } else if (item1.isSecondGroup()) {
                return item2.isSecondGroup() ? 0 : -1;
            } else if (item2.isSecondGroup()) {
                return 1;
            }

            // For two folders the larger timestamp sorts first, e.g. 9 before 5 since compare(5,
            // 9) returns 1; past the group checks, a folder goes before any non-folder.
            if (item1.isFolder()) {
                if (item2.isFolder()) {
                    // newer folders first
                    long folderComparison1 = item1.getTimestamp();
                    long folderComparison2 = item2.getTimestamp();
                    if (folderComparison1 < folderComparison2) {
                        return 1;
                    } else if (folderComparison1 > folderComparison2) {
                        return -1;
                    }
                    return 0;
                } else {
                    return -1;
                }
            }
            if (item2.isFolder()) {
                return 1;
            }

            if (item1.isFileHeader()) {
                return -1;
            } else if (item2.isFileHeader()) {
                return 1;
            }

            // sort other items by timestamp, newest first

            long m1 = item1.getTimestamp();
            long m2 = item2.getTimestamp();
            if (m1 < m2) {
                return 1;
            } else if (m1 > m2) {
                return -1;
            }

            // Only reached on equal timestamps: a preferred item goes before a non-preferred one.
            if (item1.isPreferred()) {
                return item2.isPreferred() ? 0 : -1;
            } else if (item2.isPreferred()) {
                return 1;
            }

            return 0;
        }
    };
}
