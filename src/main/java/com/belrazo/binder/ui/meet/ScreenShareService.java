package com.belrazo.binder.ui.meet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belrazo.mepsdk.R;

/**
 * Runs while this device's screen is shared (Android 10 and later capture the screen only from a
 * running service): it shows that the screen is shared and starts the share with what the capture
 * permission returned, extra "permission_data".
 */
public class ScreenShareService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(4113, new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.Sharing_your_screen))
                .build());
        LiveMeetManager.getInstance().startScreenShare(intent.getParcelableExtra("permission_data"), null);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
