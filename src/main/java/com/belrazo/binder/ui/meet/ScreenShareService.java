package com.belrazo.binder.ui.meet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while this device's screen is shared (Android 10 and later capture the screen only from a
 * running service).
 */
public class ScreenShareService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
