package com.belrazo.binder.ui.meet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrazo.util.Log;

/**
 * Runs while a meet is in progress, so the meet keeps going with the app in the background.
 * START_MEET starts it, END_MEET stops it.
 */
public class MeetService extends Service {

    private static final String TAG = "MeetService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        Log.i(TAG, "onStartCommand: action={}", action);
        if ("belrazo.intent.action.END_MEET".equals(action)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
