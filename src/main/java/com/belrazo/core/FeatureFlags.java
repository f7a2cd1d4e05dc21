/*
 * Answers feature and permission questions for the UI by combining organization group settings
 * with the current user role. Most group checks read the organization from GroupManager on every
 * call, but a few read the settings field captured at construction or replaced by a refresh. Role
 * checks read binderInfo, which starts as the profile interactor's role and is replaced by role
 * updates or by refreshBinderInfo. Two listener sets are kept: session listeners are told about
 * role changes and meet listeners about group updates. reset clears both sets and detaches from
 * the group and the interactor.
 */
package com.belrazo.core;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public final class FeatureFlags {

    private static final String TAG = "FeatureFlags";
    private final Set<Listener> sessionListeners = new ArraySet<>();
    private final Set<Listener> meetListeners = new ArraySet<>();
    private final MyProfileInteractor.RoleListener settingsListener = new MyProfileInteractor.RoleListener() {
        @Override
        public void onUserRoleUpdated(UserRole info) {
            // Stores the new role before notifying, so session listeners that query flags during
            // onChanged see it. They are iterated over a copy so they can unregister themselves.
            binderInfo = info;
            Iterator<FeatureFlags.Listener> iterator = new ArrayList<>(sessionListeners).iterator();

            while (iterator.hasNext()) {
                FeatureFlags.Listener listener = iterator.next();
                listener.onChanged();
            }

        }
    };

    private final GroupEntity.GroupListener entityListener = new GroupEntity.GroupListener() {
        @Override
        public void onGroupSubscribed() {

        }

        @Override
        public void onGroupUpdated() {
            // Only meet listeners are told about group updates; the flags re-read the organization
            // on demand, so nothing is cached here.
            Iterator<FeatureFlags.Listener> iterator = new ArrayList<>(meetListeners).iterator();

            while (iterator.hasNext()) {
                FeatureFlags.Listener listener = iterator.next();
                listener.onChanged();
            }

        }

        @Override
        public void onError(int errorCode, String errorDesc) {

        }
    };
    private final GroupManager session;
    private final MyProfileInteractor repository;
    /**
     * Read directly by isPrivateMode, isNotifyOn and isUnlocked and used for listener attach and
     * detach; other flags use getSettings instead.
     */
    private GroupEntity settings;
    /**
     * Source of every binderInfo-based check; replaced whole by role updates or refreshBinderInfo,
     * never changed in place.
     */
    private UserRole binderInfo;

    FeatureFlags(GroupManager session, MyProfileInteractor settingsInteractor) {
        this.session = session;
        settings = session.getOrganization();
        // With no dark brand color, the group is refreshed and the refreshed entity replaces
        // settings. The group listener is attached to whichever entity settings then holds.
        if (settings.getBrandColorDark() == 0) {
            session.refreshGroupIfStale(new Callback<GroupEntity>() {
                @Override
                public void onCompleted(GroupEntity groupEntity) {
                    settings = groupEntity;
                    settings.addListener(entityListener);
                }

                // On error, settings keeps the entity taken from the organization and no group
                // listener is attached.
                @Override
                public void onError(int errorCode, String message) {

                }
            });
        } else {
            settings.addListener(entityListener);
        }

        repository = settingsInteractor;
        OrgMember user = settingsInteractor.getCurrentUser();
        // The interactor's role is used right away; when there is no current user or its id is
        // empty, refreshBinderInfo may replace it later, asynchronously.
        binderInfo = settingsInteractor.getUserRole();
        if (null == user || TextUtils.isEmpty(user.getUserId())) {
            refreshBinderInfo();
        }
        repository.addRoleListener(settingsListener);
    }

    /**
     * Fetched on each call, so these checks follow the GroupManager's current organization rather
     * than the settings field.
     */
    private GroupEntity getSettings() {
        return session.getOrganization();
    }

    public boolean isSyncEnabled() {
        return getSettings().isShowAddFile();
    }

    void reset() {
        this.sessionListeners.clear();
        this.meetListeners.clear();
        // Detaches from whichever entity settings holds now, which after a refresh is the one the
        // listener was attached to.
        settings.removeListener(entityListener);
        repository.removeRoleListener(settingsListener);
    }

    public long getDuration() {
        return getSettings().getContentEditableInterval();
    }

    public boolean isAutoRecordMeetEnable() {
        boolean autoRecording;
        // An explicit meet auto-recording value wins; only when it is unset does the
        // start-with-recording setting decide.
        if (getSettings().isMeetAutoRecordingSet()) {
            autoRecording = getSettings().isMeetAutoRecording();
            Log.d(TAG, "isAutoRecordMeetEnable enable_meet_auto_recording exist autoRecording = {}", autoRecording);
        } else {
            autoRecording = getSettings().isStartWithRecording();
            Log.d(TAG, "isAutoRecordMeetEnable enable_meet_auto_recording not exist autoRecording = {}", autoRecording);
        }
        return autoRecording;
    }

    public boolean isPrivateMode() {
        return settings.isCalendarEnabled();
    }

    public boolean isNotifyOn() {
        return settings.isIdleAlertEnabled();
    }

    public boolean isVisible() {
        return getSettings().isRecordingMeetingsEnabled();
    }

    public boolean isDownloadAllowed() {
        return getSettings().isCallEnabled();
    }

    public boolean isTrialActive() {
        return binderInfo.canShowReadReceipt();
    }

    public boolean isReadOnly() {
        return getSettings().isVcfEnabled();
    }

    /**
     * Uses the group's guest role when there is one; a null guest role or a failed fetch falls
     * back to the interactor's current role.
     */
    public void refreshBinderInfo() {
        if (null == session) {
            return;
        }
        session.getGroupObject(new Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity groupEntity) {
                binderInfo = groupEntity.getGuestRole();
                if (binderInfo == null) {
                    binderInfo = repository.getUserRole();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                binderInfo = repository.getUserRole();
            }
        });
    }

    public boolean isAudioOnly() {
        return getSettings().isShowBinderEmailAddress();
    }

    public boolean isMuted() {
        return binderInfo.isTemplate();
    }

    public boolean isVideoEnabled() {
        return getSettings().isShowMeetLink();
    }

    public boolean isScreenShareEnabled() {
        return getSettings().isShowMeetVideo() && binderInfo.canTurnOnCamera();
    }

    public boolean isChatEnabled() {
        return getSettings().isShowTodo();
    }

    public void addSessionListener(FeatureFlags.Listener listener) {
        this.sessionListeners.add(listener);
    }

    public void addMeetListener(FeatureFlags.Listener listener) {
        this.meetListeners.add(listener);
    }

    public void removeSessionListener(FeatureFlags.Listener listener) {
        this.sessionListeners.remove(listener);
    }

    public void removeMeetListener(FeatureFlags.Listener listener) {
        this.meetListeners.remove(listener);
    }

    /**
     * The user may send an audio file for signatures.
     */
    public boolean canSignMusic() {
        return binderInfo.canCreateSign();
    }

    /**
     * The user may send a document page (type 0), a web page (90), a note (20) or a whiteboard
     * (70) for signatures.
     */
    public boolean canSignPageType0() {
        return binderInfo.canCreateSign();
    }

    /**
     * Like canSignMusic, canSignPageType0, canSignPageType20, canSignPageType70 and canDownload,
     * this returns the single canCreateSign permission.
     */
    public boolean canSignPageType90() {
        return binderInfo.canCreateSign();
    }

    public boolean canSignPageType20() {
        return binderInfo.canCreateSign();
    }

    public boolean canSignPageType70() {
        return binderInfo.canCreateSign();
    }

    public boolean isAutoRecordVisible() {
        return getSettings().isRecordingMeetingsEnabled() && isAutoRecordMeetEnable();
    }

    public boolean canInvite() {
        return binderInfo.canAddFile();
    }

    public boolean canJoin() {
        return binderInfo.canCreateClip();
    }

    public boolean canEdit() {
        return binderInfo.canCreateLocation();
    }

    public boolean canComment() {
        return binderInfo.canCreateNote();
    }

    public boolean canShare() {
        return binderInfo.canAcceptAcd();
    }

    public boolean canDownload() {
        return binderInfo.canCreateSign();
    }

    public boolean canPrint() {
        return binderInfo.canCreateWhiteboard();
    }

    public boolean canDelete() {
        return binderInfo.canCreateConversation();
    }

    public boolean canManage() {
        return binderInfo.canDownloadFile();
    }

    public boolean isMemberAllowed() {
        // Reads the current user from the shared interactor instance, not the repository field; a
        // null user does not block the check, but a disabled one does.
        OrgMember currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return binderInfo.canInviteFromContact() && (currentUser == null || !currentUser.isDisabled());
    }

    public boolean canRecord() {
        return binderInfo.canOwnerRemoveMember();
    }

    public boolean canSpeak() {
        return getSettings().isCallEnabled() && binderInfo.canScheduleMeet();
    }

    public boolean isFrozen() {
        return binderInfo.canSendMessage();
    }

    public boolean canStream() {
        return getSettings().isVoiceMessageEnabled() && binderInfo.canSendMessage();
    }

    public boolean canAccess() {
        return getSettings().isMeetFileSharingAllowed() && binderInfo.canShareFile();
    }

    public boolean isUnlocked() {
        // Without a settings entity only the role decides; otherwise both the copy-to setting and
        // the role permission must be true.
        if (null == settings) {
            return binderInfo.canShareInternally();
        }
        return settings.isCopyToEnabled() && binderInfo.canShareInternally();
    }

    public boolean canUpload() {
        return getSettings().isShowMeetShareScreen() && binderInfo.canShareScreen();
    }

    public boolean canView() {
        return binderInfo.canCreateConversation() && binderInfo.canInviteFromContact();
    }

    public boolean canPresent() {
        return getSettings().isCallEnabled() && binderInfo.canStartMeet();
    }

    /**
     * Carries no data; on onChanged a listener re-queries whatever flags it needs.
     */
    public interface Listener {
        void onChanged();
    }
}
