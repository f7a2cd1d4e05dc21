package com.belrazo.mepwl.acra;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A crash report reaches the senders of the app's ACRA set-up (CrashReporter), which write it to the
 * last-crash file with the app's log after it. (ACRA's own report files stay with the first
 * application of the test JVM, so the report is handed to the senders here.)
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void aReportIsWrittenToTheLastCrashFileWithTheLogAfterIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getFilesDir(), "log.txt").toPath(), "earlier log line".getBytes(StandardCharsets.UTF_8));
        CrashReportData report = new CrashReportData();
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: crash on purpose");
        for (Class<? extends ReportSenderFactory> factory : ACRA.getConfig().reportSenderFactoryClasses()) {
            factory.newInstance().create(app, ACRA.getConfig()).send(app, report);
        }
        String written = new String(Files.readAllBytes(new File(app.getFilesDir(), "binder.data/lastcrash.exception").toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("crash on purpose"));
        assertTrue(written.endsWith("earlier log line"));
    }
}
