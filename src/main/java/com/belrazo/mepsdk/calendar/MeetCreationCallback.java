/*
 * Handles the result of starting a meet from CallNowPresenterImpl. On success it sorts the
 * contacts into invitee lists and invites them, queries the meet to set its topic when one is
 * given, and then tells the view the meet is joined and closes the screen. On failure it hides
 * progress unless the code is 409.
 */
package com.belrazo.mepsdk.calendar;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.ArrayList;
import java.util.List;

class MeetCreationCallback implements LiveMeetManager.MeetStartCallback {
    final CallNowPresenterImpl presenter;
    final boolean personal;
    final String topic;
    /**
     * A raw list, and each non-null item is cast to ContactInfo in onCompleted.
     */
    final List contacts;

    MeetCreationCallback(CallNowPresenterImpl presenter, List contacts, String topic, boolean personal) {
        this.presenter = presenter;
        this.contacts = contacts;
        this.topic = topic;
        this.personal = personal;
    }

    @Override
    public void onCompleted(String meetId) {
        if (contacts != null && contacts.size() > 0) {
            List<String> emails = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            List<String> teamIds = new ArrayList<>();
            List<String> uids = new ArrayList<>();

            for (Object item : contacts) {
                if (item == null) {
                    continue;
                }
                Object object = ((ContactInfo) item).getUserObject();

                // Teams, and members flagged as team members, are invited only by team id. A team
                // member without a team is dropped.
                if (object instanceof Team) {
                    teamIds.add(((Team) object).getTeamId());
                    continue;
                } else if (object instanceof Member) {
                    Member member = (Member) object;
                    if (member.isTeamMember()) {
                        Team team = member.getTeam();
                        if (team != null) {
                            teamIds.add(team.getTeamId());
                        }
                        continue;
                    }
                }

                String email = ((ContactInfo) item).getEmail();
                String name = ((ContactInfo) item).getDisplayName();
                String id = ((ContactInfo) item).getUserId();
                String uId = ((ContactInfo) item).getUniqueId();

                // Each other contact goes into one list, by its first non-empty value among user
                // id, unique id, email and display name. For example, no user id but a unique id
                // and an email puts it in uids only, and a contact with none of these is not
                // invited.
                if (!TextUtils.isEmpty(id)) {
                    ids.add(id);
                } else if (!TextUtils.isEmpty(uId)) {
                    uids.add(uId);
                } else if (!TextUtils.isEmpty(email)) {
                    emails.add(email);
                } else if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }

            InviteesVO invitees = new InviteesVO();
            invitees.setEmails(emails);
            invitees.setDisplayNames(names);
            invitees.setUserIds(ids);
            invitees.setTeamIds(teamIds);
            invitees.setUniqueIds(uids);
            LiveMeetManager.getInstance().inviteInvitees(invitees, null, new InviteCallback(this));
        } else if (presenter.view != null) {
            presenter.view.hideProgress();
        }

        if (!TextUtils.isEmpty(topic)) {
            UserBindersInteractorImpl binderInteractor = new UserBindersInteractorImpl();
            binderInteractor.queryMeet(meetId, new UpdateMeetCallback(this));
        }

        // Runs right after the invite request is issued and does not wait for InviteCallback or
        // the topic update.
        if (presenter.view != null) {
            presenter.view.onMeetJoined();
            presenter.view.onClose();
        }
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        // Code 409 leaves progress showing. Any other code hides both the global ProgressHelper
        // and the view's progress.
        if (errorCode != 409) {
            ProgressHelper.hide();
            if (presenter.view != null) {
                presenter.view.hideProgress();
            }
        }
    }
}
