/*
 * Records microphone audio to an AAC-encoded MPEG-4 file through one shared MediaRecorder.
 * prepareOutputFile picks a fresh file path. start builds a recorder and begins recording only
 * after audio focus is granted. stop releases the recorder, clears the app-wide recording flag,
 * gives focus back and, if canceled, deletes the file. recorder is non-null only between a
 * successful start and the following stop, and pause, resume and stop do nothing while it is null.
 */
package com.belrazo.binder.ui.chat;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.core.bluetooth.CoreClient;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Process-wide voice-message recorder. Call prepareOutputFile, then start, then optionally pause
 * and resume, then stop.
 */
public class VoiceRecorder {
    private static final String TAG = "VoiceRecorder";

    private static volatile VoiceRecorder instance;

    private MediaRecorder recorder;

    private String saveDir;
    private String outputPath;

    /**
     * Focus changes are only logged; losing focus does not pause or stop recording.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange(), focusChange:{}", focusChange);
        }
    };

    private CoreClient focusHelper = new CoreClient(AppResources.getAppContext(), false, CommonHelper.hasTelephonyFeature(AppResources.getAppContext()));

    private VoiceRecorder() {

    }

    public static VoiceRecorder getInstance() {
        if (instance == null) {
            instance = new VoiceRecorder();
        }
        return instance;
    }

    /**
     * saveDir falls back to the cache path when it is null or empty. The name embeds the current
     * time in milliseconds, as chat/voice<ms>.m4a under saveDir, so each call yields a new path. A
     * failed createNewFile is only printed, and outputPath is still set.
     */
    public void prepareOutputFile() {
        if (saveDir == null || TextUtils.isEmpty(saveDir)) {
            saveDir = AppResources.getCachePath();
        }
        String relativePath = "chat/voice" + System.currentTimeMillis() + ".m4a";
        File file = new File(saveDir, relativePath);
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            parentFile.mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        outputPath = file.getAbsolutePath();
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void pause() {
        if (recorder == null) {
            return;
        }
        // MediaRecorder pause and resume exist only from API 24; on older devices both methods do
        // nothing and recording keeps running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.pause();
        }
    }

    public void resume() {
        if (recorder == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.resume();
        }
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public boolean start() {
        boolean error = true;
        recorder = new MediaRecorder();
        // MediaRecorder requires source, then format, then encoder, all before the output file is
        // set and prepare is called.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // When focus is refused, the new recorder is released at once and nothing is recorded.
        boolean rc = focusHelper.requestAudioFocus(focusListener);
        if (!rc) {
            Log.w(TAG, "request audio focus failed.");
            recorder.release();
            recorder = null;
            return false;
        }

        Log.d(TAG, "request audio focus successful.");
        try {
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
            // The app-wide recording flag is raised only once recording has actually begun.
            AppResources.getInstance().setRecording(true);
            error = false;
        } catch (IllegalStateException e) {
            Log.e(TAG, "start recording error", e);
        } catch (IOException e) {
            Log.e(TAG,"start recording error", e);
        } catch (RuntimeException e) {
            Log.e(TAG,"start recording error", e);
        } finally {
            // On any failure the recorder is released and nulled, so pause, resume and stop
            // become no-ops.
            if (error) {
                recorder.release();
                recorder = null;
                focusHelper.abandonAudioFocus(focusListener);
            }
        }
        return !error;
    }

    public void stop(final boolean canceled) {
        if (recorder == null) {
            return;
        }

        try {
            // stop can throw, for example when called right after start. Catching any Throwable
            // lets the finally block still release the recorder and clear the flag.
            recorder.stop();
        } catch (Throwable t) {
            Log.e(TAG, "AudioRecorder", "stop()", t);
        } finally {
            recorder.release();
            recorder = null;
            AppResources.getInstance().setRecording(false);
        }

        // A canceled recording loses its file; otherwise the file stays at getOutputPath.
        if (canceled && !TextUtils.isEmpty(outputPath)) {
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
        }
        // Focus is given back on every stop that had a recorder, canceled or not.
        focusHelper.abandonAudioFocus(this.focusListener);
    }
}
