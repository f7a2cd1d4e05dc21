/*
 * Process-wide holder that configures ACRA for the application. Reports carry version, device,
 * custom data and stack trace fields, are collected silently, and go to senders built by
 * LogSenderFactory. init must run once with the Application before crashes can be captured, and it
 * attaches CPU and product-flavor custom data after ACRA.init. If building the configuration
 * fails, the exception is printed and ACRA.init is never reached.
 */
package com.belrazo.mepwl.acra;

import android.app.Application;
import android.os.Build;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;

public class CrashReporter {

    private static class SingletonHolder {
        private final static CrashReporter instance = new CrashReporter();
    }

    public static CrashReporter getInstance() {
        return CrashReporter.SingletonHolder.instance;
    }

    /**
     * Goes through ACRA.getErrorReporter, so it is only called after ACRA.init.
     */
    private void addCustomData(String key, String value) {
        ACRA.getErrorReporter().putCustomData(key, value);
    }

    public void init(Application application) {
        try {
            final ConfigurationBuilder configBuilder = new ConfigurationBuilder(application);
            configBuilder.setCustomReportContent(ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
                    ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
                    ReportField.STACK_TRACE)
                    .setReportingInteractionMode(ReportingInteractionMode.SILENT)
                         .setReportSenderFactoryClasses(LogSenderFactory.class);
            ACRAConfiguration acraConfig = configBuilder.build();
            ACRA.DEV_LOGGING = false;
            ACRA.init(application, acraConfig);
            // append custom data here
            addCustomData("CPU", Build.CPU_ABI2);
            addCustomData("PRODUCT_FLAVOR", "googleProd");
        } catch (ACRAConfigurationException e) {
            e.printStackTrace();
        }
    }

}
