package com.belrazo.binder.ui.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that receives notifications; CommonHelper looks it up by class name.
 */
public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
