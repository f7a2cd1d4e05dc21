/*
 * Backs a RecyclerView of pending invites. setBinders stores the full binder list and reruns
 * search, whose InviteFilter builds a filtered list on a worker thread; publishResults then swaps
 * that list into displayBinders on the UI thread and notifies the fragment listener. When rows
 * exist and hideAll is off, an empty UserBinder heads the list as a title row with its own view
 * type. Each invite row shows the name, the last-invite date and a resend control driven by
 * per-binder states in resendStates, which setResendState changes before a delayed full refresh. A
 * "more" popup that opens the invitee's profile through AdapterListener appears only on rows that
 * pass none of the reminder checks.
 */
package com.belrazo.mepsdk.profile.pendinginvites;

import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.core.SessionManager;
import com.belrazo.core.ContactCache;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.impl.MeetSdkImpl;
import com.belrazo.mepsdk.util.MepUiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PendingInvitesAdapter extends RecyclerView.Adapter<PendingInvitesAdapter.InviteViewHolder> {
    /**
     * Full unfiltered list. setBinders replaces the reference, and filtering reads it under lock.
     */
    private List<UserBinder> allBinders = new ArrayList<>();
    /**
     * What the RecyclerView shows, including the title placeholder at index 0 when present.
     * publishResults replaces the whole list.
     */
    private List<UserBinder> displayBinders = new ArrayList<>();
    /**
     * Read only by hasPendingRole. While it is null or empty, that check is false.
     */
    private List<Contact> contacts;
    private String query;
    /**
     * When set, an empty query yields no rows and no title row is prepended. A non-empty query
     * still lists its matches, without a title.
     */
    private boolean hideAll;
    private AdapterListener adapterListener;
    private PendingInvitesFragment.Listener listener;
    protected Filter filter;
    /**
     * Holds only states 1 and 3, and a missing entry means normal. Lookups depend on UserBinder's
     * equals and hashCode.
     */
    private Map<UserBinder, Integer> resendStates = new HashMap<>();

    interface AdapterListener {
        void openProfile(Member invitee);
    }

    /**
     * Guards the reads of allBinders during filtering and the swap of displayBinders in
     * publishResults.
     */
    protected final Object lock = new Object();

    // Only the first contact with the given user id is checked.
    private boolean hasPendingRole(String userId) {
        if (contacts != null && !contacts.isEmpty()) {
            for (Contact contact : contacts) {
                if (!contact.getUserId().equals(userId))
                    continue;
                return contact.getStatus() == 40;
            }

        }
        return false;
    }

    // Resend states: 0 normal, 1 sending (progress shown), 3 sent.
    private void updateResendState(final InviteViewHolder holder, final UserBinder binder) {
        MeetSdk.getSdk().refresh();
        holder.resendGroup.setVisibility(View.VISIBLE);

        Integer state = resendStates.get(binder);
        if (state == null) {
            state = 0;
        } else if (state == 0) {
            resendStates.remove(binder);
        }

        // State 1 swaps the button for the progress bar. State 3 keeps the button but shows Sent
        // and disables it, so it can't be pressed again. Example: state 3 gives progress GONE,
        // button VISIBLE, text Sent, disabled.
        holder.progressBar.setVisibility(state == 1
                ? View.VISIBLE
                : View.GONE);
        holder.resendButton.setVisibility(state == 1
                ? View.GONE
                : View.VISIBLE);
        holder.resendButton.setText(state == 3
                ? R.string.Sent
                : R.string.Resend_Invite);
        holder.resendButton.setEnabled(state != 3);
    }

    public void setResendState(UserBinder binder, int state) {
        // Any state other than 1 or 3 drops the entry, which returns the row to normal.
        if (state == 1
                || state == 3) {
            resendStates.put(binder, state);
        } else {
            resendStates.remove(binder);
        }

        // The Handler binds to the calling thread's Looper, so callers need a looper thread such
        // as the main thread. After 200 ms it redraws every row, not only this binder's.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 200);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new InviteFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return displayBinders != null ? displayBinders.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows with an id, and every row when hideAll is set, use the invite layout (2). The
        // id-less title placeholder uses the title layout (1).
        if (!TextUtils.isEmpty(displayBinders.get(position).getId())
                || this.hideAll) {
            return 2;
        }

        return 1;
    }

    /**
     * Returns the live list itself. Its identity changes on every filter publish.
     */
    public List<UserBinder> getDisplayBinders() {
        return this.displayBinders;
    }

    /**
     * Case-insensitive substring test with English-locale lowercasing: query "An" matches "ann
     * lee", since both sides lowercase to contain "an". An empty query matches everything, and a
     * binder without a name never matches a non-empty query.
     */
    protected boolean matchesQuery(UserBinder binder) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }

        String name = BinderUtils.getBinderName(binder);
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        return name.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(final InviteViewHolder holder, final int position) {
        int type = getItemViewType(position);
        // Title rows use a static layout and need no binding.
        if (type == 1)
            return;

        final UserBinder binder = displayBinders.get(position);
        String title = BinderUtils.getBinderName(binder);
        holder.title.setText(title);

        final Member member = BinderUtils.getPeer(binder);
        String subtitle = AppResources.getString(R.string.Last_invitation_sent_x,
                DateUtils3.formatDate(member.getLastInvitedTime()));
        holder.subtitle.setText(subtitle);
        // Holders are recycled across binders, so the click listener is replaced on every bind.
        // The fragment listener decides what resending does.
        holder.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResend(binder);
                }
            }
        });

        updateResendState(holder, binder);

        // allowReminder becomes true if the user owns the binder, if the binder is pending with a
        // relation status of 200, if it is pending and that relation's user has a contact in
        // status 40, or if the member has a contact field.
        boolean allowReminder = BinderUtils.isOwner(binder);
        if (BinderUtils.isPending(binder)) {
            UserRelation relation = SessionManager.getInstance().getContactCache()
                    .getRelation(binder);
            if (relation != null && relation.getRelationStatus() == 200)
                allowReminder |= true;
            else if (relation != null)
                allowReminder |= hasPendingRole(relation.getUserId());
        }
        allowReminder |= MepUiUtil.hasContactField(member);
        // The "more" menu is only offered when none of the above applies.
        if (allowReminder) {
            // Hidden explicitly because a recycled holder may still show the button from an
            // earlier binder.
            holder.moreButton.setVisibility(View.GONE);
        } else {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup anchors at the button's end edge. Only its edit-name item acts, by
                    // opening the invitee's profile.
                    PopupMenu popupMenu = new PopupMenu(holder.moreButton.getContext(), v, Gravity.END);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_edit_name, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            if (item.getItemId() == R.id.menu_edit_name) {
                                if (adapterListener != null) {
                                    adapterListener.openProfile(member);
                                }
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * One holder class serves both view types. Title rows are never bound, so their fields are not
     * read.
     */
    class InviteViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;
        private TextView title;
        private TextView subtitle;
        private BrandingTextView resendButton;
        private BrandingImageButton moreButton;
        private final ViewGroup resendGroup;

        public InviteViewHolder(View inflatedView) {
            super(inflatedView);

            title = (TextView) inflatedView.findViewById(R.id.pending_conversation_title);
            subtitle = (TextView) inflatedView.findViewById(R.id.pending_conversation_subtitle);
            resendButton = (BrandingTextView) inflatedView.findViewById(R.id.tv_resend);
            resendGroup = (ViewGroup) inflatedView.findViewById(R.id.group_resend);
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.pb_resend);
            moreButton = (BrandingImageButton) inflatedView.findViewById(R.id.pending_invites_more);
        }
    }

    @Override
    public InviteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView;
        // viewType 1 inflates the title row and any other type the invite row, matching
        // getItemViewType.
        if (viewType == 1) {
            inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_pending_invites_title, parent, false);
        } else {
            inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_pending_conversation, parent, false);
        }

        return new InviteViewHolder(inflatedView);
    }

    /**
     * Stores the query and hideAll, then filters asynchronously. displayBinders changes only once
     * publishResults runs.
     */
    public void search(String queryStr, boolean hideAll) {
        query = queryStr;
        this.hideAll = hideAll;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(query);
        }
    }

    /**
     * Keeps the caller's list. It affects rows only when they are next bound.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public void setFragmentListener(PendingInvitesFragment.Listener listener) {
        this.listener = listener;
    }

    class InviteFilter extends Filter {
        /**
         * Runs on the Filter's worker thread. The constraint decides the empty-query branch, while
         * matchesQuery reads the query field.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<UserBinder> filtered = new ArrayList<>();

            // With an empty constraint the result is every binder, or none when hideAll is set.
            // Otherwise each binder is tested by matchesQuery.
            if (constraint == null || constraint.length() == 0) {
                synchronized (PendingInvitesAdapter.this.lock) {
                    if (hideAll) {
                        filtered.clear();
                    } else {
                        filtered.clear();
                        filtered.addAll(allBinders);
                    }
                }
            } else {
                synchronized (PendingInvitesAdapter.this.lock) {
                    filtered.clear();

                    for (int i = 0; i < allBinders.size(); i++) {
                        UserBinder binder = allBinders.get(i);
                        if (matchesQuery(binder)) {
                            filtered.add(binder);
                        }
                    }
                }
            }

            // Empty placeholder entry rendered as the list title.
            if (filtered.size() > 0 && !hideAll) {
                filtered.add(0, new UserBinder());
            }

            // results holds a new list that publishResults installs as displayBinders on the UI
            // thread. The count includes the title row: 3 matches give 4.
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (PendingInvitesAdapter.this.lock) {
                // The cast relies on performFiltering storing a List<UserBinder> in values.
                displayBinders = (List<UserBinder>) results.values;
                notifyDataSetChanged();

                if (listener != null) {
                    // The second argument is true only when a non-empty query matched nothing.
                    // With hideAll and an empty query the count is 0, but that flag stays false.
                    listener.onListStateChanged(results.count, results.count == 0 && !TextUtils.isEmpty(query));
                }
            }
        }
    }

    /**
     * Keeps the caller's list itself and refilters with the current query. This resets hideAll to
     * false.
     */
    public void setBinders(List<UserBinder> convs) {
        this.allBinders = convs;
        search(query, false);
    }
}
