/*
 * Shows a title row and then one text row per held contact, rebuilding every child view on each
 * change. setACDData replaces the list and addACDData appends to it. removeACDData drops contacts
 * that are equal to the given ones, and updateACDData swaps a changed entry in at the index of an
 * equal held contact. Each of these ends with render.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.ContactEntity;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard's card of the contacts bound to the user's routing channels (ACD).
 */
public class ACDLayout extends LinearLayout {
    private final List<ContactEntity> contacts = new ArrayList<>();

    public ACDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setACDData(List<ContactEntity> items) {
        contacts.clear();
        addACDData(items);
    }

    public void addACDData(List<ContactEntity> items) {
        contacts.addAll(items);
        render();
    }

    public void removeACDData(List<ContactEntity> items) {
        contacts.removeAll(items);
        render();
    }

    /** Null (a binder changed) only renders the list again. */
    public void updateACDData(List<ContactEntity> items) {
        // With null the loop walks the held list itself, so each contact is set back in place and
        // only the render has any effect. Given items that are not already held are ignored rather
        // than added.
        for (ContactEntity item : items == null ? contacts : items) {
            int index = contacts.indexOf(item);
            if (index >= 0) {
                contacts.set(index, item);
            }
        }
        render();
    }

    private void render() {
        // Everything is removed first, so repeated renders never pile up duplicate rows.
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(R.string.Contacts);
        addView(title);
        for (ContactEntity contact : contacts) {
            TextView row = new TextView(getContext());
            row.setText(contact.getName());
            addView(row);
        }
    }
}
