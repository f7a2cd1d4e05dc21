/*
 * Watches one meeting for up to 30 seconds and then updates its notification. onPreExecute starts
 * a remote or local status monitor with this task as listener. doInBackground waits on a latch
 * until the join, decline or meet-ended callback releases it or the timeout passes. onPostExecute
 * then cancels the notification if the live meeting is this one, or otherwise shows the normal one
 * from the intent. The monitor is cleaned up in onPostExecute or, on cancellation, in onCancelled.
 */
package com.belrazo.mepwl.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.LocalMeetStatusInteractor;
import com.belrazo.binder.model.interactor.MeetStatusInteractor;
import com.belrazo.binder.model.interactor.RemoteMeetStatusInteractor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MeetStatusMonitorTask extends AsyncTask<Intent, Void, Void> implements MeetStatusInteractor.Listener {
    private final Context context;
    private final String userId;
    private final String meetId;
    private Intent intent;
    /**
     * Released by the first of onUserJoined, onUserDeclined or onMeetEnded; onUserNotJoin does not
     * release it. An AsyncTask executes at most once, so one latch per task is enough.
     */
    private CountDownLatch joinLatch = new CountDownLatch(1);
    private MeetStatusInteractor monitor;

    public MeetStatusMonitorTask(Context context, String userId, String meetId) {
        this.context = context;
        this.userId = userId;
        this.meetId = meetId;
    }

    private void refreshMeetNotification(String sessionKey) {
        Log.d("MeetStatusMonitor", "updateMIA: sessionKey={}", sessionKey);
        if (TextUtils.isEmpty(sessionKey)) return;
        Log.d("MeetStatusMonitor", "updateMIA: mIntent={}, meetId={}, currMeetId={}", intent, meetId, LiveMeetManager.getInstance().getMeetId());
        // If the live meeting is this one, the notification is no longer needed. Both the
        // registrar's pending delayed show and the displayed notification are cancelled.
        if (meetId.equals(LiveMeetManager.getInstance().getMeetId())) {
            FcmRegistrar registrar = (FcmRegistrar) MepClientInternal.getAppListener();
            if (registrar != null) {
                registrar.cancelNormalMia(FCMService.getNotificationId(meetId));
            }
            FCMService.cancelNotification(context, meetId);
        } else {
            // intent is set only when execute was passed one.
            if (intent != null) {
                FCMService.showNormalMia(context, intent);
            }
        }
    }

    @Override
    public void onUserJoined() {
        Log.d("MeetStatusMonitor", "onUserJoined: ");
        joinLatch.countDown();
    }

    @Override
    protected Void doInBackground(Intent... intents) {
        Log.d("MeetStatusMonitor", "doInBackground: await...");
        if (intents != null && intents.length > 0) {
            intent = intents[0];
        }
        try {
            // The timeout result is ignored. After 30 seconds, or after an interruption from
            // cancel(true), the task finishes the same way as when released.
            joinLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("MeetStatusMonitor", "doInBackground: await...done");
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d("MeetStatusMonitor", "onPostExecute: ");
        if (!isCancelled()) {
            refreshMeetNotification(meetId);
        }

        if (monitor != null) {
            monitor.cleanup();
            monitor = null;
        }
    }

    @Override
    public void onUserDeclined() {
        Log.d("MeetStatusMonitor", "onUserDeclined: ");
        joinLatch.countDown();
    }

    @Override
    public void onUserNotJoin() {
        Log.d("MeetStatusMonitor", "onUserNotJoin: ");
    }

    @Override
    protected void onCancelled() {
        Log.d("MeetStatusMonitor", "onCancelled: ");
        if (monitor != null) {
            monitor.cleanup();
            monitor = null;
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d("MeetStatusMonitor", "onPreExecute: ");
        // A remote monitor is used only when site names are enabled and an account exists for the
        // user; otherwise the local one is used.
        AccountEntity acct = null;
        if (CommonHelper.isSiteNameEnabled(context)) {
            AccountInteractor interactor = new AccountInteractorImpl();
            acct = interactor.findAccount(userId);
        }
        Log.d("MeetStatusMonitor", "onStartCommand: acct={}, meetId={}", acct, meetId);
        if (CommonHelper.isSiteNameEnabled(context) && acct != null) {
            Log.d("MeetStatusMonitor", "onPreExecute: from another domain");
            monitor = new RemoteMeetStatusInteractor(acct.getDomain());
        } else {
            Log.d("MeetStatusMonitor", "onPreExecute: from current domain");
            monitor = new LocalMeetStatusInteractor();
        }

        // Registers this task as listener for meetId before starting, so the callbacks here reach
        // the latch.
        monitor.init(meetId, this);
        monitor.start();
    }

    @Override
    public void onMeetEnded() {
        Log.d("MeetStatusMonitor", "onMeetEnded: ");
        joinLatch.countDown();
    }
}
