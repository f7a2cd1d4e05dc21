/*
 * ACRA report sender that writes each crash report as text to a file named lastcrash.exception,
 * then appends the app's log.txt to that file. The directory comes from the constructor or, when
 * that is null, defaults to a binder.data folder under the app's files directory, created on
 * demand. send first writes the report text, then passes log.txt to LogFileHelper.writeLog, and
 * only after that copies log.txt onto the end of the crash file. The result is the report followed
 * by the log.
 */
package com.belrazo.mepwl.acra;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.LogFileHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class CrashLogSender implements ReportSender {
    private String logDirectory;

    public CrashLogSender(Context context) {
        this(context, null);
    }

    public CrashLogSender(Context context, String logDir) {
        logDirectory = logDir;
        // Only a null argument falls back to the default; an empty string is kept, and send then
        // skips all writing because of its isEmpty check.
        if (logDirectory == null) {
            logDirectory = getLogDirectory(context);
        }
    }

    private String getLogDirectory(Context context) {
        File folder = new File(context.getFilesDir(), "binder.data");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    /**
     * Any exception while reading origin or passing it to FileUtils.writeByteArrayToFile is printed and ignored. The stream
     * goes to IOUtils.closeQuietly in every case.
     */
    private void appendFileContents(File origin, File target) {
        InputStream in = null;
        try {
            in = new FileInputStream(origin);
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            // The true flag appends to target, so the report text written first by send is kept
            // ahead of the log.
            FileUtils.writeByteArrayToFile(target, buffer, true);
        } catch (Exception de) {
            de.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public void send(Context context, CrashReportData report) throws ReportSenderException {
        if (report == null) {
            return;
        }

        if (!TextUtils.isEmpty(logDirectory)) {
            File crashLogDir = new File(logDirectory);
            File crashLogFile = new File(crashLogDir, "lastcrash.exception");
            try {
                String content = report.toString();
                File filePath = new File(context.getFilesDir(), "log.txt");
                if (!StringUtils.isEmpty(content)) {
                    // writeStringToFile replaces any earlier crash file, so only the latest report
                    // is kept; the CRLF separates the report from the appended log.
                    FileUtils.writeStringToFile(crashLogFile, (content + "\r\n"), "utf-8");
                }
                LogFileHelper.writeLog(filePath);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            //append the file to the new crash file
            File originalFile = new File(context.getFilesDir(), "log.txt");
            if (originalFile.exists()) {
                appendFileContents(originalFile, crashLogFile);
            }
        }
    }
}
