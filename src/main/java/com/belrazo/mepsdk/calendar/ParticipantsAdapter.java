/*
 * Draws a meet's invitees as text rows in a LinearLayout supplied with setContainerView. Every
 * change rebuilds all rows through refresh. The participants list is the only state, and the
 * getters return copies of it. In editable mode, tapping a row other than the current user removes
 * it and reports it to the listener, and a final Invite row forwards taps to the listener. Nothing
 * is drawn until a container is set and a later change calls refresh.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The invitees of a meet, one row each in a container view. While editable, a row can be removed
 * and a last row opens the invite screen.
 */
public class ParticipantsAdapter {

    public interface ParticipantsListener {
        void onContactRemoved(ContactInfo contact);

        void onInviteClicked(View view);
    }

    private final Context context;
    private final UserBinder meet;
    private final int inviteType;
    private final ParticipantsListener listener;
    private final List<ContactInfo> participants = new ArrayList<>();
    private LinearLayout containerView;
    private boolean editable;

    public ParticipantsAdapter(Context context, UserBinder meet, int inviteType, ParticipantsListener listener) {
        this.context = context;
        this.meet = meet;
        this.inviteType = inviteType;
        this.listener = listener;
    }

    /**
     * Switching modes redraws at once, so the remove icons and the Invite row appear or disappear
     * immediately.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        refresh();
    }

    public void setContainerView(LinearLayout containerView) {
        this.containerView = containerView;
    }

    /**
     * Replaces the list; null empties it.
     */
    public void setParticipants(List<ContactInfo> contacts, boolean editable) {
        this.editable = editable;
        participants.clear();
        if (contacts != null) {
            participants.addAll(contacts);
        }
        refresh();
    }

    /**
     * Adds the contacts not yet in the list. Returns whether any was added.
     */
    public boolean addParticipants(List<ContactInfo> contacts, boolean isOwner) {
        boolean added = false;
        for (ContactInfo contact : contacts) {
            // Null entries are skipped. The check runs against the growing list, so a contact
            // repeated within contacts is added only once.
            if (contact != null && indexOf(contact) < 0) {
                participants.add(contact);
                added = true;
            }
        }
        if (added) {
            refresh();
        }
        return added;
    }

    public List<ContactInfo> getSelectedContacts() {
        // A copy, so callers cannot change the list that is drawn.
        return new ArrayList<>(participants);
    }

    /**
     * The invitees, with the current user only when includeMyself is set.
     */
    public List<ContactInfo> getParticipants(boolean includeMyself) {
        List<ContactInfo> result = new ArrayList<>();
        for (ContactInfo contact : participants) {
            // Filtering happens on each call. The stored list keeps the current user either way.
            if (includeMyself || !contact.isMyself()) {
                result.add(contact);
            }
        }
        return result;
    }

    public void refresh() {
        // Without a container there is nowhere to draw. The list is still kept and is drawn on the
        // next refresh after a container is set.
        if (containerView == null) {
            return;
        }
        // All views are removed and rebuilt from participants, so the rows always match the list
        // in order.
        containerView.removeAllViews();
        for (final ContactInfo contact : participants) {
            TextView row = new TextView(context);
            row.setText(contact.getDisplayName());
            // The current user never gets a remove action, even in editable mode.
            if (editable && !contact.isMyself()) {
                row.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_remove_participant, 0);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The contact is removed from the list and the rows are redrawn before the
                        // listener hears of it, so the listener sees the updated state.
                        participants.remove(contact);
                        refresh();
                        listener.onContactRemoved(contact);
                    }
                });
            }
            containerView.addView(row);
        }
        // The Invite row is added after all participants, so it is always the last row.
        if (editable) {
            TextView invite = new TextView(context);
            invite.setText(R.string.Invite);
            invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onInviteClicked(v);
                }
            });
            containerView.addView(invite);
        }
    }

    private int indexOf(ContactInfo contact) {
        for (int i = 0; i < participants.size(); i++) {
            ContactInfo c = participants.get(i);
            if (sameContact(c, contact)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two contacts match if they have the same non-null user id, or failing that the same non-null
     * e-mail. Example: a has user id null and e-mail "x@y", b has user id "u1" and e-mail "x@y";
     * the id check fails on the null and the e-mail check succeeds. Only a's fields are
     * null-checked; b's may be null.
     */
    private static boolean sameContact(ContactInfo a, ContactInfo b) {
        if (a.getUserId() != null && a.getUserId().equals(b.getUserId())) {
            return true;
        }
        return a.getEmail() != null && a.getEmail().equals(b.getEmail());
    }
}
