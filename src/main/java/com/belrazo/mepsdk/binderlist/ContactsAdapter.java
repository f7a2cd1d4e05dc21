/*
 * Keeps three lists: data holds the loaded or found contacts, suggestedData the suggested ones,
 * and rows the merged list the RecyclerView draws. Every call to update rebuilds rows, redraws
 * everything with notifyDataSetChanged and reports the rows to the select listener. Each row binds
 * an avatar, two names and a checkbox that shows only in multi-select mode. Row clicks go to the
 * action listener.
 */
package com.belrazo.mepsdk.binderlist;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.util.MepUiUtil;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the contacts list: the suggested contacts first (not while searching), then the contacts
 * loaded or found. The select listener hears every change of the rows.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    public interface OnContactActionListener {
        boolean isMultiSelect();

        void onItemCheckedChanged(ContactItem contactItem, boolean checked);

        void onItemActionClicked(ContactViewHolder holder, ContactItem item);

        void onContactClicked(ContactItem item);
    }

    public interface OnContactSelectListener {
        void updateInviteEmailVisibility(List<ContactItem> adapterItems);
    }

    private final Activity activity;
    private final OnContactActionListener actionListener;
    private OnContactSelectListener selectListener;
    private final List<ContactItem> data = new ArrayList<>();
    private final List<ContactItem> suggestedData = new ArrayList<>();
    /**
     * Built only by update. getItemCount and onBindViewHolder read positions from it, so changes
     * to data or suggestedData stay hidden until update runs.
     */
    private final List<ContactItem> rows = new ArrayList<>();
    private boolean searchMode;
    private int contactType;
    private int extraViewType = -1;
    private String openFrom;

    public ContactsAdapter(Activity activity, OnContactActionListener listener) {
        this.activity = activity;
        this.actionListener = listener;
    }

    public void setOnContactSelectListener(OnContactSelectListener listener) {
        this.selectListener = listener;
    }

    public void setExtraViewType(int extraViewType) {
        this.extraViewType = extraViewType;
    }

    public void setOpenFrom(String openFrom) {
        this.openFrom = openFrom;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    /**
     * Switching mode rebuilds the rows at once, adding or dropping the suggestions.
     */
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
        update();
    }

    /**
     * Returns the live list, so a caller that changes it must call update for the rows to follow.
     */
    public List<ContactItem> getData() {
        return data;
    }

    /**
     * Neither this setter nor setSuggestedData rebuilds the rows; call update afterwards, as
     * setContacts does.
     */
    public void setData(List<ContactItem> items) {
        data.clear();
        data.addAll(items);
    }

    public void setSuggestedData(List<ContactItem> items) {
        suggestedData.clear();
        suggestedData.addAll(items);
    }

    public void setContacts(List<ContactItem> items) {
        setData(items);
        update();
    }

    public void addContacts(List<ContactItem> items) {
        appendContacts(items);
    }

    public void appendContacts(List<ContactItem> items) {
        data.addAll(items);
        update();
    }

    /**
     * Replaces the row of the same user; a user not listed is ignored.
     */
    public void updateContact(ContactItem item) {
        // indexOf uses ContactItem.equals to find the row to replace.
        int index = data.indexOf(item);
        if (index >= 0) {
            data.set(index, item);
            update();
        }
    }

    public void removeContacts(List<ContactItem> items) {
        // The items are removed from both sources, since an item may sit in the suggested and the
        // loaded lists at once.
        data.removeAll(items);
        suggestedData.removeAll(items);
        update();
    }

    public void clear() {
        data.clear();
        suggestedData.clear();
        update();
    }

    /**
     * Rebuilds the rows from the suggested and loaded contacts and redraws them.
     */
    public void update() {
        rows.clear();
        // Suggestions are left out while searching, so only the search results show.
        if (!searchMode) {
            rows.addAll(suggestedData);
        }
        for (ContactItem item : data) {
            // contains uses equals, so a contact that is both suggested and loaded appears once,
            // at its suggested place. Example: suggested A, B and data B, C give rows A, B, C; in
            // search mode they give B, C.
            if (!rows.contains(item)) {
                rows.add(item);
            }
        }
        notifyDataSetChanged();
        if (selectListener != null) {
            selectListener.updateInviteEmailVisibility(rows);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(activity).inflate(R.layout.mep_item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        final ContactItem item = rows.get(position);
        AvatarHelper.showUserCover(holder.avatarView, item.getContact(), true);
        holder.nameText.setText(MepUiUtil.getPrimaryName(item.getContact()));
        holder.subtitleText.setText(MepUiUtil.getSecondaryName(item.getContact()));
        holder.itemView.setEnabled(item.isEnabled());
        boolean multiSelect = actionListener != null && actionListener.isMultiSelect();
        // Clearing the listener first stops setChecked from firing the previous row's listener on
        // a recycled holder, which would mark the wrong item.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
                actionListener.onItemCheckedChanged(item, isChecked);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener == null) {
                    return;
                }
                if (actionListener.isMultiSelect()) {
                    // In multi-select mode a tap toggles the checkbox. Its listener then updates
                    // the item and calls onItemCheckedChanged; outside that mode the tap opens the
                    // contact.
                    holder.checkBox.toggle();
                } else {
                    actionListener.onContactClicked(item);
                }
            }
        });
    }

    /**
     * Holds the row's views, looked up once per inflated row instead of on every bind.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        final MXCoverView avatarView;
        final TextView nameText;
        final TextView subtitleText;
        final CheckBox checkBox;

        ContactViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.contact_item_avatar);
            nameText = itemView.findViewById(R.id.contact_item_name);
            subtitleText = itemView.findViewById(R.id.contact_item_subtitle);
            checkBox = itemView.findViewById(R.id.contact_item_check);
        }
    }
}
