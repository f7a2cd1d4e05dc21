package com.belrazo.mepsdk;

import android.content.Context;

/** Events the SDK reports to the app attached to it. */
public class MeetSdkEvents {
    public interface Listener {
        void onSdkInit(Context context);

        void onUserLoggedOut();
    }
}
