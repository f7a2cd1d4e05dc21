/*
 * Drives a meet detail screen. It loads a meet's members and record resources into a
 * MeetDetailView. It also turns user choices into meet updates, deletions, cancellations and
 * record copies. initialize creates the meet and binder interactors. Then setMeet or a binder load
 * calls bindBinder, which either shows the meet's own member list or subscribes the binder
 * interactor so that its events refresh the view. Recurring-meet edits build a MeetInfo from a
 * copy of the entity, change its exclusion dates, start time or repeat rule, and send it through
 * saveMeetInfo. cleanup releases both interactors and sets them to null.
 */
package com.belrazo.mepsdk.meetedit;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.MeetDialInNumber;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.InvitationInteractor;
import com.belrazo.binder.model.interactor.MeetInteractor;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.app.RepeatRuleProviderFactory;
import com.belrazo.binder.ui.flow.BaseFlowPresenter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FileHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.util.RecurringMeetUtils;
import com.belrazo.util.Log;

import com.google.ical.values.DateTimeValueImpl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class MeetDetailPresenter extends BaseFlowPresenter<MeetDetailView, UserBinder> implements MeetInteractor.Listener {
    /**
     * Assigned once in the static block at the end of the class and used as the log tag by the
     * anonymous callbacks.
     */
    static final String TAG;
    /**
     * Created in initialize and registered with this presenter as its listener. cleanup releases
     * it and sets it to null, so null-checked callers become no-ops after that.
     */
    private MeetInteractor meetInteractor;
    /**
     * Created in initialize and subscribed to the meet's binder by bindBinder. While it is null,
     * getBinderMembers returns an empty list and the member, record and copy operations return
     * without doing anything.
     */
    private BinderInteractorContract binderInteractor;

    public MeetDetailPresenter() {
    }

    @Override
    public void attachView(MeetDetailView detailView) {
        super.attachView(detailView);
    }

    @Override
    public void cleanup() {
        // The base cleanup runs first, then each interactor is released once and set to null so
        // that a second cleanup does not release it again.
        super.cleanup();
        if (this.meetInteractor != null) {
            this.meetInteractor.cleanup();
            this.meetInteractor = null;
        }

        if (this.binderInteractor != null) {
            this.binderInteractor.cleanup();
            this.binderInteractor = null;
        }

    }

    private MeetInfo createMeetInfo() {
        // Works on the copy returned by copyForRecurrence, so the fields read here come from that
        // copy. Callers then override the start, end, rule or exclusion dates before saving.
        UserBinder meet = this.entity.copyForRecurrence();
        MeetInfo info = new MeetInfo();
        info.setTopic(meet.getMeetTopic());
        info.setAgenda(meet.getAgenda());
        info.setStartDate(new Date(meet.getScheduledStartTime()));
        info.setEndDate(new Date(meet.getScheduledEndTime()));
        info.setRrule(meet.getRrule());
        info.setTimezone(meet.getMeetTimezone());
        info.setExDates(meet.getExDate());
        info.setScheduled(true);
        // The auto-recording flag comes from the inherited boardInteractor, not from this class's
        // binderInteractor.
        info.setAutoRecording(this.boardInteractor.isAutoRecordingEnabled());
        return info;
    }

    private void detachInteractor() {
        if (this.meetInteractor != null) {
            // Clearing the listener stops onMeetsUpdated and the other meet events from reaching
            // this presenter once its view is detached.
            this.meetInteractor.setListener(null);
        }

    }

    public void onOptionSelected(int option) {
        // Option 10 saves the edit through updateMeet, 20 ends the repeat series, and 30 deletes
        // the meet. Any other value is ignored.
        if (option == 10) {
            this.updateMeet();
        } else if (option == 20) {
            this.updateRepeatEndDate();
        } else if (option == 30) {
            this.deleteMeet();
        }

    }

    @Override
    public void initialize(BinderInfo binder) {
        super.initialize(binder);
        // Both interactors must exist before setMeet or bindBinder runs, because the subscribe
        // branch of bindBinder uses binderInteractor without a null check.
        this.meetInteractor = this.createInteractor();
        this.meetInteractor.init(this);
        this.binderInteractor = new BinderInteractorImpl();
    }

    private MeetInteractor createInteractor() {
        return new MeetInteractorImpl();
    }

    public void addInvitees(UserBinder meet, InviteesVO invitees) {
        if (this.meetInteractor != null) {
            if (this.view != null) {
                this.view.showProgress();
            }

            // On success the screen closes. On error only the progress indicator is hidden, so the
            // user stays on the screen.
            this.meetInteractor.addInvitees(meet, invitees, new Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder object) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.hideProgress();
                        MeetDetailPresenter.this.view.onClose();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.hideProgress();
                    }

                }
            });
        }
    }

    @Override
    public void detachView() {
        this.detachInteractor();
        super.detachView();
    }

    @Override
    public void onMeetsUpdated(List<UserBinder> meets) {
        // Only the first meet that matches the current entity is handled. Its caches are cleared
        // before the members are reloaded, so stale member data is not shown.
        Iterator iterator = meets.iterator();

        while(iterator.hasNext()) {
            UserBinder updatedMeet = (UserBinder)iterator.next();
            if (BinderUtils.isSameBinder(updatedMeet, this.entity)) {
                this.entity.clearCaches();
                this.loadBinderMembers();
                if (this.view != null) {
                    this.view.resetContent();
                    this.view.showBinderMembers(this.getBinderMembers(), this.isEditable());
                    return;
                }
                break;
            }
        }

    }

    @Override
    public void onMeetsDeleted(List<UserBinder> deletedMeetList) {
        Iterator iterator = deletedMeetList.iterator();

        while(iterator.hasNext()) {
            UserBinder deletedMeet = (UserBinder)iterator.next();
            // When no view is attached, a match does nothing and the loop goes on scanning the
            // rest of the list.
            if (BinderUtils.isSameBinder(deletedMeet, this.entity) && this.view != null) {
                this.view.onClose();
                return;
            }
        }

    }

    @Override
    public void onMeetsCreated(List<UserBinder> joinList) {
    }

    @Override
    public void onBinderLoadSuccess(boolean connected) {
        super.onBinderLoadSuccess(connected);
        this.bindBinder();
    }

    @Override
    public void onFeedsUpdated(List<FeedItem> feeds) {
        super.onFeedsUpdated(feeds);
        // A null or empty list does nothing. Only the first feed is inspected, and only types 801
        // and 806 trigger a refresh.
        if (feeds != null && !feeds.isEmpty()) {
            FeedItem feed = feeds.get(0);
            if (feed != null) {
                int feedType = feed.getFeedType();
                if (feedType == 801 || feedType == 806) {
                    this.refreshBinderView();
                }

            }
        }
    }

    /**
     * The org's meet auto-recording wins. Without it, the binder interactor's auto-recording flag
     * decides.
     */
    public boolean isEditable() {
        return SessionManager.getInstance().getFeatureFlags().isAutoRecordMeetEnable() ? true : this.binderInteractor.isAutoRecordingEnabled();
    }

    private void bindBinder() {
        if (this.entity != null) {
            boolean exists = false;

            // Looks for the current user among the inner board's members. The current user is read
            // on each pass, and a null user never counts as a match.
            Iterator<Member> iterator = this.entity.getInnerBoard().getMembers().iterator();
            while (iterator.hasNext()) {
                Member member = iterator.next();
                OrgMember currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
                if (currentUser != null && member.getUserId().equals(currentUser.getUserId())) {
                    exists = true;
                    break;
                }
            }

            // A viewer who is not a member and has no binder info gets a static view built from
            // the entity, with isOwner as the editable flag. Any other viewer subscribes to live
            // binder updates.
            if (!exists && this.binderInfo == null) {
                if (this.view != null) {
                    this.view.showMemberList(this.entity.getInnerBoard().getMembers());
                    this.view.setOwner(this.entity.getInnerBoard().getOwner());
                    this.view.showBinderMembers(this.getBinderMembers(), this.entity.isOwner());
                }
            } else {
                // The listener is installed before setBoardAndSubscribe, so the loaded, up-to-date
                // and updated events of that subscription reach refreshBinderView.
                this.binderInteractor.setListener(new BinderInteractorContract.BinderEventListener() {
                    @Override
                    public void onBinderDeleted() {
                        Log.d(MeetDetailPresenter.TAG, "onBinderDeleted");
                        if (MeetDetailPresenter.this.view != null) {
                            MeetDetailPresenter.this.view.onClose();
                        }

                    }

                    @Override
                    public void onBinderLoaded(boolean connected) {
                        MeetDetailPresenter.this.refreshBinderView();
                    }

                    @Override
                    public void onBinderUpToDate() {
                        Log.d(MeetDetailPresenter.TAG, "onBinderUpToDate");
                        MeetDetailPresenter.this.refreshBinderView();
                    }

                    @Override
                    public void onMembersAdded(List<Member> newList) {
                    }

                    @Override
                    public void onMembersRemoved(List<Member> removeList) {
                    }

                    @Override
                    public void onMembersUpdated(List<Member> changesList) {
                    }

                    @Override
                    public void onMemberTyping(Member updatedUser, long changesFlag) {
                    }

                    @Override
                    public void onMemberEntered(BinderInteractorContract.SyncState syncState) {
                    }

                    @Override
                    public void onBinderUpdated() {
                        Log.d(MeetDetailPresenter.TAG, "onBinderUpdated");
                        MeetDetailPresenter.this.refreshBinderView();
                    }

                    @Override
                    public void onThumbnailUpdated() {
                    }

                    @Override
                    public void onRoutingStatusUpdated() {
                    }

                    @Override
                    public void onSubscribeFailed(int errorCode, String message) {
                    }

                    @Override
                    public void onBinderUnavailable(int errorCode, String message) {
                    }

                    @Override
                    public void onBinderNotAccessible(int errorCode, String message) {
                    }
                });
                // Subscribing with no second argument. Later board events arrive through the
                // listener above, not through a callback here.
                this.binderInteractor.setBoardAndSubscribe(this.entity, null);
            }
        } else {
            Log.w(TAG, "onBinderLoadSuccess: no base object!");
        }

    }

    private void refreshBinderView() {
        // The member list arrives later through the async callback in loadBinderMembers. The
        // record list and owner are set right away from the interactor's current state.
        this.loadBinderMembers();
        if (this.view != null) {
            this.view.resetContent();
            this.view.showBinderMembers(this.getBinderMembers(), this.isEditable());
            this.view.setOwner(this.binderInteractor.getBinder().getOwner());
        }

    }

    private void loadBinderMembers() {
        if (this.binderInteractor != null) {
            // Only a successful result updates the view. An error leaves the previously shown
            // member list in place.
            this.binderInteractor.retrieveAllMembers(new Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.showMemberList(members);
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }

    }

    List<Attachment2> getBinderMembers() {
        // Returns the interactor's meet record resources, or a new empty list after cleanup or
        // before initialize.
        return this.binderInteractor != null ? this.binderInteractor.fetchMeetRecordResources() : new ArrayList<>();
    }

    public void setMeet(UserBinder meet) {
        // Replaces the entity before binding, so bindBinder reads the new meet's members.
        this.entity = meet;
        this.bindBinder();
    }

    /**
     * The view opens the editor only for a meet that can still be edited.
     */
    public void requestEditMeet(UserBinder meet) {
        if (this.view != null && BinderUtils.canEditMeet(meet)) {
            this.view.onEditMeetClick();
        }
    }

    public void cancelMeet(UserBinder meet) {
        // Progress is hidden on both success and error. Neither outcome sends the view any other
        // signal.
        if (this.meetInteractor != null) {
            if (this.view != null) {
                this.view.showProgress();
            }

            this.meetInteractor.cancelMeet(meet, new Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder binder) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.hideProgress();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.hideProgress();
                    }

                }
            });
        }
    }

    public void deleteMeet() {
        // Does nothing without an interactor or an entity. A failed delete is only logged and the
        // view is not told.
        if (this.meetInteractor != null && this.entity != null) {
            Log.i(TAG, "deleteNormalMeet");
            this.meetInteractor.deleteMeet(this.entity, new Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder binder) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.onMeetChanged();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(MeetDetailPresenter.TAG, "deleteMeet errorCode{} message{}", errorCode, errorMessage);
                }
            });
        }
    }

    public void updateMeet() {
        // The three checks are made in this order and the first true one wins. A single occurrence
        // or an occurrence that is none of these is skipped through an exclusion date, the
        // original meet is moved to its next occurrence, and a last occurrence ends the series.
        boolean isOnlyOne = RecurringMeetUtils.isSingleOccurrence(this.entity);
        boolean isOriginalMeet = RecurringMeetUtils.isSameMeeting(this.entity);
        boolean isLastMeet = RecurringMeetUtils.isLastOccurrenceValid(this.entity);
        Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", isOnlyOne, isOriginalMeet, isLastMeet);
        if (isOnlyOne) {
            this.updateSingleMeetTime();
        } else if (isOriginalMeet) {
            this.updateOriginalMeetTime();
        } else if (isLastMeet) {
            this.updateRepeatEndDate();
        } else {
            this.updateSingleMeetTime();
        }

    }

    private void updateSingleMeetTime() {
        GregorianCalendar meeTimeCalendar = new GregorianCalendar();
        meeTimeCalendar.setTimeInMillis(this.entity.getScheduledStartTime());
        // Calendar field 1 is YEAR and field 2 is MONTH, which counts from 0. Adding 1 makes
        // January 1 instead of 0, as the date-time value expects.
        DateTimeValueImpl newEntity = new DateTimeValueImpl(meeTimeCalendar.get(1), meeTimeCalendar.get(2) + 1,
                meeTimeCalendar.get(Calendar.DAY_OF_MONTH), meeTimeCalendar.get(Calendar.HOUR_OF_DAY), meeTimeCalendar.get(Calendar.MINUTE), meeTimeCalendar.get(Calendar.SECOND));
        String oldTime = this.entity.getExDate();
        // Appends to the existing comma-separated exclusion list. For example, an existing list
        // "A" becomes "A,B", while an empty or null list becomes just "B".
        String newTime = TextUtils.isEmpty(oldTime) ? newEntity.toString() : oldTime + "," + newEntity.toString();
        MeetInfo info = this.createMeetInfo();
        info.setExDates(newTime);
        this.saveMeetInfo(info);
    }

    private void updateOriginalMeetTime() {
        // When there is no next occurrence, the utility's next-day date is used instead, so
        // startDate is not null below.
        Date startDate = RecurringMeetUtils.getNextOccurrenceDate(this.entity);
        if(startDate == null){
            startDate = RecurringMeetUtils.getNextDay(this.entity);
        }

        // Keeps the original duration. A meet with its end 3,600,000 ms after its start gets a new
        // end exactly one hour after the new start.
        long gapInMillis = this.entity.getScheduledEndTime() - this.entity.getScheduledStartTime();
        Date endDate = new Date(startDate.getTime() + gapInMillis);
        MeetInfo info = this.createMeetInfo();
        info.setStartDate(startDate);
        info.setEndDate(endDate);
        this.saveMeetInfo(info);
    }

    private void updateRepeatEndDate() {
        // When there is no last occurrence date, the end of the previous day is used as the series
        // end.
        Date endDate = RecurringMeetUtils.getLastOccurrenceDate(this.entity);
        if (endDate == null) {
            endDate = RecurringMeetUtils.getEndOfPreviousDay(this.entity);
        }

        RepeatRuleProviderFactory providerFactory = AppResources.getInstance().getRecurrenceHost();
        // The existing rule is parsed, given the new end date and end type 5, and written back as
        // a rule string. All other repeat settings carry over unchanged.
        RepeatEntity repeatEntity = providerFactory.getProvider().parseRRule(this.entity.getRrule());
        repeatEntity.setEndDate(endDate);
        repeatEntity.setEndType(5);
        String newRepeatRule = providerFactory.getProvider().toRRule(repeatEntity);
        MeetInfo info = this.createMeetInfo();
        info.setRrule(newRepeatRule);
        this.saveMeetInfo(info);
    }

    private void saveMeetInfo(MeetInfo meetInfo) {
        // Evaluated before the request is sent, so the callback uses the value the entity had
        // before the update.
        final boolean isOriginalMeet = RecurringMeetUtils.isSameMeeting(this.entity);
        if (this.view != null) {
            this.view.showProgress();
        }

        // Uses meetInteractor without a null check, so the update paths need initialize to have
        // run and cleanup not to have run yet.
        this.meetInteractor.updateMeet(this.entity, this.entity.getBinderId(), meetInfo.getTopic(), meetInfo.getStartDate().getTime(), meetInfo.getEndDate().getTime(), meetInfo.getTimezone(), meetInfo.getAgenda(), meetInfo.isAutoRecording(), meetInfo.getRrule(), meetInfo.getExDates(), false, false, meetInfo.isHostVideoOn(), meetInfo.isParticipantVideoOn(), new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder object) {
                if (isOriginalMeet) {
                    // Posts event type 206 for this entity. This class's onSubscribeEvent closes
                    // the view when it receives that type for the same binder.
                    EventBus.getDefault().post(new ActionEvent(MeetDetailPresenter.this.entity, 206));
                }

                if (MeetDetailPresenter.this.view != null) {
                    MeetDetailPresenter.this.view.hideProgress();
                    MeetDetailPresenter.this.view.onMeetChanged();
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(MeetDetailPresenter.TAG, "updateMeetInfo errorCode{} message{}", errorCode, errorMessage);
                if (MeetDetailPresenter.this.view != null) {
                    MeetDetailPresenter.this.view.hideProgress();
                }

            }
        });
    }

    public void searchMeetings(String searchStr) {
        // Errors are ignored, so the last search results stay on screen.
        LiveMeetManager.getInstance().getMeetTelConf(searchStr, new Callback<List<MeetDialInNumber>>() {
            @Override
            public void onCompleted(List<MeetDialInNumber> items) {
                if (MeetDetailPresenter.this.view != null) {
                    MeetDetailPresenter.this.view.showSearchResults(items);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int type = event.getType();
        // Type 107 copies one meet record into a target binder and folder. The handler returns
        // silently when the bundle, the record id, the interactor or the matching record is
        // missing.
        if (type == 107) {
            UserBinder targetEntity = (UserBinder)event.getData();
            Bundle args = event.getBundle();
            if (args == null) {
                return;
            }

            BinderFolderVO folderVO = (BinderFolderVO)Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
            // With no folder value object in the bundle, the copy goes to a null folder.
            Folder targetFolder = folderVO != null ? folderVO.toBinderFolder() : null;
            String recordId = args.getString("record_id");
            if (recordId == null) {
                return;
            }

            if (this.binderInteractor == null) {
                return;
            }

            Attachment2 record = null;
            Iterator iterator = this.binderInteractor.fetchMeetRecordResources().iterator();

            while(iterator.hasNext()) {
                Attachment2 binderAttachment = (Attachment2)iterator.next();
                if (recordId.equals(binderAttachment.getId())) {
                    record = binderAttachment;
                    break;
                }
            }

            if (record == null) {
                return;
            }

            if (this.view != null) {
                this.view.showFileProgress();
            }

            // The copy is named from the record's name, made unique against the names passed as
            // arg_file_list.
            this.binderInteractor.copyResource(record, targetEntity, targetFolder, FileHelper.getUniqueName(record.getName(), args.getStringArrayList("arg_file_list")), new Callback<Void>() {
                @Override
                public void onCompleted(Void object) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.hideProgress();
                        MeetDetailPresenter.this.view.onFilesCopied();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.hideProgress();
                        MeetDetailPresenter.this.view.showFileError(errorCode, errorMessage);
                    }

                }
            });
        } else if (type == 206 && BinderUtils.isSameBinder((UserBinder)event.getData(), this.entity)) {
            if (this.view != null) {
                this.view.onClose();
            }
        }

    }

    public void removeMember(String memberId) {
        if (this.binderInteractor != null) {
            List<Attachment2> members = this.binderInteractor.fetchMeetRecordResources();
            Attachment2 member = null;
            Iterator iterator = members.iterator();

            while(iterator.hasNext()) {
                Attachment2 entry = (Attachment2)iterator.next();
                // A null memberId throws NullPointerException here. An id with no matching record
                // returns without a view callback.
                if (memberId.equals(entry.getId())) {
                    member = entry;
                    break;
                }
            }

            if (member == null) {
                return;
            }

            // The sendInvitation callback reports the contact id it receives to the view as
            // removed. reportError signals the view that the operation failed.
            this.binderInteractor.fetchPublicViewUrl(member, new InvitationInteractor() {
                @Override
                public void sendInvitation(String contactWid, String inviteEmail, String inviteMessage) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.onMemberRemoved(contactWid);
                    }

                }

                @Override
                public void reportError(int errorCode, String errorMessage) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.onMemberOperationFailed();
                    }

                }
            });
        }
    }

    static {
        TAG = "MeetDetailPresenter";
    }
}
