package com.belrazo.mepwl;

import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.util.AppUtil;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.fcm.FcmRegistrar;
import com.belrazo.mepwl.login.AddAccountActivity;

/**
 * The app: MepApplication with the push registrar, and the log-in screen (ActivityRegistry 23)
 * where MepApplication registers it only for multi-account builds.
 */
public class WLApplication extends MepApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        MepClientInternal.setAppListener(new FcmRegistrar());
        if (!AppUtil.isM0(this)) {
            ActivityRegistry.register(23, AddAccountActivity.class);
        }
    }
}
