package com.belrazo.mepwl.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.integration.AppLinkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app's push registrar hands this install's token to the server for an account, and drops it. */
@RunWith(RobolectricTestRunner.class)
public class FcmRegistrarTest {

    @Test
    public void anAddedAccountGetsThePushTokenAndUnregisterDropsIt() throws Exception {
        AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        LocalBinderSdk server = (LocalBinderSdk) AccountProvider.getBinderSdk();
        FcmRegistrar registrar = (FcmRegistrar) MepClientInternal.getAppListener();
        // as AccountManager does when an account is added
        registrar.onAccountAdded(MyProfileInteractorImpl.getInstance().getCurrentUser());
        shadowOf(Looper.getMainLooper()).idle();
        String token = server.queryString("U1", "", "device_token");
        assertNotNull(token);
        assertEquals("belrazo.intent.action.FCM_NOTIFICATION", server.queryString("U1", "", "device_click_action"));

        registrar.unregister();
        // the token is deleted on a background task: register again until the next one is handed out
        for (int i = 0; i < 50 && token.equals(server.queryString("U1", "", "device_token")); i++) {
            Thread.sleep(100);
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            registrar.register("U1");
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals(token, server.queryString("U1", "", "device_token"));
    }
}
