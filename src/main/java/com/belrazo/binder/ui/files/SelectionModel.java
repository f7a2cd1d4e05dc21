package com.belrazo.binder.ui.files;

import java.util.HashSet;
import java.util.Set;

/**
 * Which rows of a file list are checked, and whether the list is in selection mode at all.
 */
public class SelectionModel {
    private boolean selectionMode;
    private final Set<Integer> selected = new HashSet<>();

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public void setSelected(int position, boolean checked) {
        if (checked) {
            selected.add(position);
        } else {
            selected.remove(position);
        }
    }

    public void clearSelection() {
        selected.clear();
    }
}
