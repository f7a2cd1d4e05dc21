package com.belrazo.binder.ui.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.databinding.ObservableField;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.mepsdk.R;

/**
 * Holds the application and reads its resources for code that has no context at hand.
 */
public class AppResources {

    private static final AppResources instance = new AppResources();
    private Application application;
    private final ObservableField<Integer> officeHourStatus = new ObservableField<>(0);
    private ActivityRegistry.ActivityListener activityListener;
    private Activity currentActivity;
    private RepeatRuleProviderFactory recurrenceProvider;
    private SessionTimeoutProvider sessionTimeoutProvider;
    private String clientAppName;

    public static AppResources getInstance() {
        return instance;
    }

    public void initialize(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public boolean isInitialized() {
        return application != null;
    }

    public void registerRecurrenceProvider(RepeatRuleProviderFactory provider) {
        this.recurrenceProvider = provider;
    }

    /**
     * The provider registered at start, or null before registration.
     */
    public RepeatRuleProviderFactory getRecurrenceHost() {
        return recurrenceProvider;
    }

    /**
     * Tells whether the session of the base domain has timed out.
     */
    public interface SessionTimeoutProvider {
        boolean isSessionTimedOut();
    }

    public void setSessionTimeoutProvider(SessionTimeoutProvider provider) {
        this.sessionTimeoutProvider = provider;
    }

    /**
     * The SDK core hands recurrence calculations to the calculator.
     */
    public void setRecurrenceCalculator(com.belrazo.isdk.core.CoreListener calculator) {
        com.belrazo.binder.core.AccountProvider.getBinderSdk().setCoreListener(calculator);
    }

    /**
     * The app's name towards the server.
     */
    public void setAppName(String appName) {
        this.clientAppName = appName;
    }

    /**
     * The preference that is true while the user logged in through the login screens.
     */
    public String getPreferenceKey() {
        return "tag_sso_login";
    }

    /**
     * The web address of the base domain, e.g. https://acme.example.
     */
    public String getBaseUrl() {
        return com.belrazo.sdk.client.impl.ChatClientDelegateImpl.getInstance().getHttpsDomain();
    }

    /**
     * The terms of service on the base domain's web site.
     */
    public java.net.URL getTermsUrl() {
        try {
            return new java.net.URL(getBaseUrl() + "/terms");
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    /**
     * The signed-in user's office hour status, watched by the live chat screens.
     */
    public ObservableField<Integer> getOfficeHourStatus() {
        return officeHourStatus;
    }

    public void registerActivityListener(ActivityRegistry.ActivityListener listener) {
        this.activityListener = listener;
    }

    public ActivityRegistry.ActivityListener getActivityListener() {
        return activityListener;
    }

    public boolean isInForeground() {
        return Foreground.getInstance().isInForeground();
    }

    /**
     * The signed-in user's id, or null while nobody is signed in.
     */
    public static String getCurrentUserId() {
        OrgMember user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return user == null ? null : user.getUserId();
    }

    /**
     * The activity in front (resumed), or null.
     */
    public static Activity getCurrentActivity() {
        return instance.currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        instance.currentActivity = activity;
    }

    public static Context getAppContext() {
        return instance.application;
    }

    public static String getString(int resId, Object... formatArgs) {
        return getAppContext().getString(resId, formatArgs);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return getAppContext().getString(resId, formatArgs);
    }

    public static String getQuantityString(int resId, int quantity, Object... formatArgs) {
        return getAppContext().getResources().getQuantityString(resId, quantity, formatArgs);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getAppContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(getAppContext(), resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return getAppContext().getResources().getDimensionPixelSize(resId);
    }

    public static String getAppName() {
        return getAppContext().getApplicationInfo().loadLabel(getAppContext().getPackageManager()).toString();
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    /**
     * The language of the app's current configuration, such as "en".
     */
    public static String getLanguage() {
        return getAppContext().getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static String getCachePath() {
        return getAppContext().getCacheDir().getAbsolutePath();
    }

    public static AppPreferences getAppPreferences() {
        return new AppPreferences(PreferenceManager.getDefaultSharedPreferences(getAppContext()));
    }

    /**
     * The server refused the session access to what it asked for.
     */
    public void handleAccessError(CurrentSession session) {
        Toast.makeText(application, R.string.You_no_longer_have_access, Toast.LENGTH_SHORT).show();
    }

    /**
     * The app's own preferences.
     */
    public static class AppPreferences {

        private final SharedPreferences preferences;

        AppPreferences(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public String getString(String key) {
            return preferences.getString(key, null);
        }

        public void putString(String key, String value) {
            preferences.edit().putString(key, value).apply();
        }

        /**
         * A key of the signed-in user's own settings.
         */
        public String getUserKey() {
            return "user_" + getCurrentUserId();
        }
    }

    private final java.util.List<com.belrazo.binder.model.entity.BaseItem.Participant> pendingSteps = new java.util.ArrayList<>();

    /**
     * Transaction steps whose action was sent and not yet answered.
     */
    public java.util.List<com.belrazo.binder.model.entity.BaseItem.Participant> getPendingSteps() {
        return pendingSteps;
    }

    private final ObservableField<Integer> dissatisfiedCounter = new ObservableField<>(0);
    private com.belrazo.binder.model.entity.UserBinder pendingBinder;
    private java.util.List<android.net.Uri> pendingUris;

    /**
     * How many of the live-chat requests waiting for an agent are past their wait limit.
     */
    public ObservableField<Integer> getDissatisfiedCounter() {
        return dissatisfiedCounter;
    }

    /**
     * The binder the files shared into the app ("open in") go to, and those files.
     */
    public com.belrazo.binder.model.entity.UserBinder getPendingBinder() {
        return pendingBinder;
    }

    public void setPendingBinder(com.belrazo.binder.model.entity.UserBinder binder) {
        pendingBinder = binder;
    }

    public java.util.List<android.net.Uri> getPendingUris() {
        return pendingUris;
    }

    /**
     * Replaces the shared files waiting for their binder; null when none are left.
     */
    public void clearPendingUris(java.util.List<android.net.Uri> uris) {
        pendingUris = uris;
    }

    /**
     * The app may show notifications.
     */
    public boolean isNotificationEnabled() {
        return android.support.v4.app.NotificationManagerCompat.from(getAppContext()).areNotificationsEnabled();
    }

    /**
     * Tells the app's screens that a voice message started or stopped recording.
     */
    public void setRecording(boolean recording) {
        android.content.Intent intent = new android.content.Intent(AppActions.ACTION_VOICE_RECORD_STATE);
        intent.putExtra("key_voice_message_record", recording);
        android.support.v4.content.LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }
}
