/*
 * Runs logcat with -d, which dumps the current log buffer with timestamps and exits, and copies
 * its output into the file, replacing what was there.
 */
package com.belrazo.binder.ui.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Writes the app's log to a file.
 */
public class LogFileHelper {
    public static void writeLog(File file) throws IOException {
        Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
        FileUtils.copyInputStreamToFile(process.getInputStream(), file);
    }
}
