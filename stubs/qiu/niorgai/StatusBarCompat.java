package qiu.niorgai;

import android.app.Activity;
import android.view.WindowManager;

/** Stands in for the StatusBarCompat library (not served here): only the call the app makes. */
public class StatusBarCompat {
    public static void translucentStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
