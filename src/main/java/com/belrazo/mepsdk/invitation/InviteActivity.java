/*
 * Lets the user choose contacts and hands the choice back either as an activity result or as an
 * EventBus event. createIntentWithCounts packs the excluded contacts, split by kind into three
 * Parcels-wrapped lists, into the intent extras, along with the mode flags, the invite type and
 * the meeting's current member count. onCreate passes all of those extras to a
 * ContactsListFragment as its arguments and registers as that fragment's selection listener. When
 * a selection arrives, the activity branches on the invite type, checks the member limit first for
 * some types, and then finishes.
 */
package com.belrazo.mepsdk.invitation;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.ContactSelector;
import com.belrazo.mepsdk.chat.ContactsListFragment;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class InviteActivity extends BaseActivity2 implements View.OnClickListener, InviteView, ContactSelector.SelectionListener {
    private ContactsListFragment contactFragment = null;
    private ContactSelector contactController;
    private InvitePresenter presenter;

    /**
     * Returns 0 when the intent has no extras or no "invite_type" key; onContactsSelected treats 0
     * as plain contact picking.
     */
    private int getInviteType() {
        Bundle data = getIntent().getExtras();
        if (data == null) {
            return 0;
        }
        return data.getInt("invite_type", 0);
    }

    /**
     * Number of members already in the meeting, or 0 when absent; handleInviteResult adds it to
     * the selection size before checking the member limit.
     */
    private int getMeetMemberCount() {
        Bundle data = getIntent().getExtras();
        if (data == null) {
            return 0;
        }
        return data.getInt("invite_meet_member_count", 0);
    }

    public static Intent createIntent(Context context) {
        return createIntent(context, null);
    }

    public static Intent createIntent(Context context, List<ContactInfo> excludeList) {
        return createIntent(context, excludeList, false, false);
    }

    /**
     * Passes invite type 0 and member count 0, so a selection made in an activity started through
     * these overloads comes back as a result.
     */
    public static Intent createIntent(Context context, List<ContactInfo> excludeList, boolean supportEmailMode, boolean enablePrivateMeeting) {
        return createIntentWithCounts(context, excludeList, supportEmailMode, enablePrivateMeeting, 0, 0);
    }

    public static Intent createIntentWithCounts(Context context, List<ContactInfo> excludeList,
                                                boolean supportEmailMode, boolean enablePrivateMeeting, int inviteType, int meetMemberCount) {
        Intent i = new Intent(context, InviteActivity.class);

        // Need this when launching from application object
        if (context instanceof Application)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle args = new Bundle();
        // The three exclusion lists are written only for a non-empty list; for null or empty input
        // their keys are absent from the extras.
        if (excludeList != null && !excludeList.isEmpty()) {
            List<EntityVO> invitedMembers = new ArrayList<>();
            List<GoogleContact> invitedEmails = new ArrayList<>();
            List<LocalContact> invitedNumbers = new ArrayList<>();
            // Each contact is sorted by the runtime type of its user object, and any other type is
            // dropped. Users shrink to a UserObjectVO holding just their id and object id, while
            // Google and local contacts are kept as they are.
            for (ContactInfo info : excludeList) {
                if (info.getUserObject() instanceof UserEntity2) {
                    BaseEntity user = (UserEntity2) info.getUserObject();
                    EntityVO v = new UserObjectVO();
                    v.setItemId(user.getId());
                    v.setObjectId(user.getObjectId());
                    invitedMembers.add(v);
                } else if (info.getUserObject() instanceof GoogleContact) {
                    GoogleContact gc = (GoogleContact) info.getUserObject();
                    invitedEmails.add(gc);
                } else if (info.getUserObject() instanceof LocalContact) {
                    LocalContact lc = (LocalContact) info.getUserObject();
                    invitedNumbers.add(lc);
                }
            }

            args.putParcelable("extra_invited_members", Parcels.wrap(invitedMembers));
            args.putParcelable("extra_invited_emails", Parcels.wrap(invitedEmails));
            args.putParcelable("extra_invited_phone_nums", Parcels.wrap(invitedNumbers));
        }
        // These two flags are written every time, even when there are no exclusions.
        args.putBoolean("invite_support_email", supportEmailMode);
        args.putBoolean("invite_enable_private_meeting", enablePrivateMeeting);
        i.putExtras(args);

        // Because these keys are added after putExtras, they merge into the same extras bundle
        // that getInviteType and onCreate read.
        i.putExtra("invite_type", inviteType);
        i.putExtra("invite_meet_member_count", meetMemberCount);

        return i;
    }

    /**
     * Posts the selection on the default EventBus as an ActionEvent with code 207, leaving its
     * handling to subscribers.
     */
    private void postInviteMembers(List<ContactInfo> users) {
        ActionEvent event = new ActionEvent(users, 207);
        EventBus.getDefault().post(event);
    }

    /**
     * Same as postInviteMembers, but with code 137.
     */
    private void postInviteEmails(List<ContactInfo> emails) {
        ActionEvent event = new ActionEvent(emails, 137);
        EventBus.getDefault().post(event);
    }

    ///////////////////////////////////////////////
    /////   ACTIVITY METHODS

    @Override
    protected void onCreate(Bundle savedInstatnceState) {
        super.onCreate(savedInstatnceState);

        super.setContentView(R.layout.mep_activity_invite);

        Intent i = getIntent();

        FragmentManager fm = getSupportFragmentManager();
        // Reuses a fragment already in the container, such as one restored after recreation, so
        // that a second one is not added.
        contactFragment = (ContactsListFragment) FragmentUtils.findFragment(fm, R.id.contact_container);
        if (contactFragment == null) {
            contactFragment = new ContactsListFragment();
            Bundle data = new Bundle();
            // All intent extras, including the exclusion lists and flags, become the fragment's
            // arguments.
            if (i != null && i.getExtras() != null) {
                data.putAll(i.getExtras());
            }

            FragmentUtils.addFragment(fm, contactFragment, data, ContactsListFragment.FRAGMENT_TAG, R.id.contact_container);
        }

        // The fragment doubles as the ContactSelector, and this registration also runs for a
        // reused fragment, so onContactsSelected receives its selections.
        contactController = contactFragment;
        contactController.setSelectionListener(this);

        // InvitePresenterImpl's methods all have empty bodies, so these calls change no state.
        presenter = new InvitePresenterImpl();
        presenter.initialize(null);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onContactsSelected(List<ContactInfo> contacts) {
        // Type 0 returns the contacts under "contacts" with RESULT_OK; the cast requires the list
        // to be an ArrayList of Parcelable items.
        if (getInviteType() == 0) {
            //pick contact
            Intent result = new Intent();
            result.putParcelableArrayListExtra("contacts", (ArrayList<? extends Parcelable>) contacts);
            setResult(RESULT_OK, result);
            finish();
        } else {
            handleInviteResult(getInviteType(), contacts);
        }
    }

    /**
     * Every path finishes the activity except when checkMemberLimit returns true, which leaves the
     * activity open.
     */
    public void handleInviteResult(int inviteType, List<ContactInfo> selectedContacts) {
        switch (inviteType) {
            case 21:
                //inviting members
                postInviteMembers(selectedContacts);
                finish();
                break;

            // For example, 3 current members plus 2 selected gives checkMemberLimit(true, 5); if
            // that returns true, nothing is posted.
            case 5:
                if (CurrentSession.checkMemberLimit(true, getMeetMemberCount() + selectedContacts.size())) {
                    return;
                }
                postInviteEmails(selectedContacts);
                finish();
                break;
            // These types return the selection as a result, as type 0 does, but only after the
            // member limit check.
            case 7:
            case 22:
            case 23:
                if (CurrentSession.checkMemberLimit(true, getMeetMemberCount() + selectedContacts.size())) {
                    return;
                }
                Intent it = new Intent();
                it.putParcelableArrayListExtra("contacts",
                        (ArrayList<? extends Parcelable>) selectedContacts);
                setResult(RESULT_OK, it);
                finish();
                break;
            // Unknown types finish without calling setResult, so the caller receives
            // RESULT_CANCELED.
            default:
                finish();
                break;
        }
    }
}
