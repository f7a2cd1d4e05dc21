/*
 * Shows the current user's QR invite code. attachView first makes sure a QR token exists, creating
 * one asynchronously if the user has none. fetchAndShowQrCode then makes sure the scanner module
 * is present, installing it through the module installer and retrying if needed. Next it fetches
 * the web app config, whose flag decides the invite URL form. Finally it renders that URL through
 * the module's generate. Failures along the way end in the view's dismiss dialog or help screen.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.ConfigInteractor;
import com.belrazo.binder.model.interactor.ConfigInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.mepsdk.util.InviteLinkHandler;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

import base.app.module.ModuleManager;

final class QrCodePresenter implements QuickConnectPresenter {
    private static final String TAG = "QrCodePresenter";

    /**
     * Created in the constructor; supplies the config key and the web app config fetch that
     * precedes each render.
     */
    private ConfigInteractor configInteractor;

    private final MyProfileInteractor interactor = MyProfileInteractorImpl.getInstance();
    private QuickConnectView view;

    public QrCodePresenter() {
        configInteractor = new ConfigInteractorImpl();
    }

    /**
     * Returns the current user's name; the current user is dereferenced without a null check.
     */
    @Override
    public String requestConnection() {
        UserEntity2 user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return user.getName();
    }

    /**
     * Reads the organization flag at call time, so the check after the config fetch reflects the
     * session as it is then.
     */
    @Override
    public boolean isQrCodeAvailable() {
        return SessionManager.getInstance().getSession().getOrg().isQrCodeEnabled();
    }

    /**
     * Builds the invite URL from the stored token with the flag false, without the config fetch
     * the rendered code uses. It does not create a token when none exists.
     */
    @Override
    public String getShareUrl() {
        return InviteLinkHandler.getQrInviteUrl(interactor.getCurrentUser().getQrToken(), false);
    }

    @Override
    public void attachView(QuickConnectView v) {
        view = v;
        String qrToken = interactor.getCurrentUser().getQrToken();
        // An empty token is first created through the interactor. On success its callback renders
        // with the new token; on failure an attached view shows the dismiss dialog.
        if (StringUtils.isEmpty(qrToken)) {
            interactor.createQrToken(new Callback<String>() {
                @Override
                public void onCompleted(String result) {
                    fetchAndShowQrCode(result);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "retrieve token failed: code={}, msg={}", errorCode, message);
                    if (view != null) {
                        view.showDismissDialog();
                    }
                }
            });
        } else {
            fetchAndShowQrCode(qrToken);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
    }

    @Override
    public void initialize(Void data) {

    }

    /**
     * The module is looked up once per call and captured as final, so the retry after installation
     * looks it up afresh.
     */
    private void fetchAndShowQrCode(final String token) {
        final QRScannerModule module = (QRScannerModule) ModuleManager.getModule(QRScannerProvider.class);
        // Install the QR scanner module when it is missing, then retry
        if (ModuleManager.getInstaller() != null && module == null) {
            ModuleManager.getInstaller().install("QRScanner", new ModuleManager.InstallListener() {
                @Override
                public void onInstallStateUpdated(ModuleManager.InstallState state) {
                    Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                    // Only INSTALLED retries; every other reported state opens the QR help screen
                    // instead.
                    if (state == ModuleManager.InstallState.INSTALLED) {
                        fetchAndShowQrCode(token);
                    } else {
                        view.openQrHelp();
                    }
                }
            });
            // Returning here means the config fetch runs only in the retry after installation.
            return;
        }
        configInteractor.fetchWebAppConfig(configInteractor.getConfigKey(), new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean enableRedirect) {
                // The fetch is asynchronous, and a view detached in the meantime receives nothing.
                if (view == null) {
                    return;
                }
                // Reached when there is no installer and the module is absent, so nothing can
                // generate the code.
                if (module == null) {
                    view.showDismissDialog();
                    return;
                }
                // When the organization has QR codes off, neither a code nor a dialog is shown.
                if (isQrCodeAvailable()) {
                    try {
                        // enableRedirect from the config chooses the URL form. A generation
                        // failure prints a stack trace and the view gets no code.
                        view.showQrCode(module.generate(InviteLinkHandler.getQrInviteUrl(token, enableRedirect), 600));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "fetchWebAppConfig failed: code={}, msg={}", errorCode, message);
                if (view != null) {
                    view.showDismissDialog();
                }
            }
        });
    }
}
