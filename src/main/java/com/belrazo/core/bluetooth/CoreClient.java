/*
 * Wraps Android's AudioManager and SensorManager for a call. When Bluetooth is on, it also wraps a
 * BluetoothHeadsetManager whose SCO connect and disconnect callbacks become AudioManager SCO state
 * values for one ScoStateListener. setAudioRouteEnabled can freeze the speaker switch, and the
 * proximity sensor feeds one SensorEventListener at a time. release undoes the sensor, listener
 * and headset registrations.
 */
package com.belrazo.core.bluetooth;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

/**
 * The device audio of a call: the speaker, a Bluetooth headset (SCO) and the proximity sensor.
 */
public class CoreClient {

    public interface ScoStateListener {
        /**
         * state is an AudioManager.SCO_AUDIO_STATE_* value.
         */
        void onStateUpdated(int state);
    }

    private final AudioManager audioManager;
    private final SensorManager sensorManager;
    private final BluetoothHeadsetManager headsetManager;
    private SensorEventListener sensorListener;
    private ScoStateListener scoStateListener;
    /**
     * Starts true, so setSpeakerOn takes effect until it is disabled.
     */
    private boolean audioRouteEnabled = true;

    public CoreClient(Context context, boolean bluetoothEnabled, boolean hasTelephony) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With Bluetooth off there is no headset manager and the SCO listener never hears
        // anything. Each later use of headsetManager checks for null.
        headsetManager = !bluetoothEnabled ? null : new BluetoothHeadsetManager(context, null,
                new BluetoothHeadsetManager.ScoCallback() {
                    @Override
                    public void onScoAudioDisconnected() {
                        scoStateUpdated(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                    }

                    @Override
                    public void onScoAudioConnected() {
                        scoStateUpdated(AudioManager.SCO_AUDIO_STATE_CONNECTED);
                    }
                });
        if (headsetManager != null) {
            headsetManager.register();
        }
    }

    private void scoStateUpdated(int state) {
        // Read once into a local, so a listener cleared at the same moment is not called through a
        // null field.
        ScoStateListener l = scoStateListener;
        if (l != null) {
            l.onStateUpdated(state);
        }
    }

    /**
     * The listener gets the proximity sensor's readings.
     */
    public void setSensorListener(SensorEventListener listener) {
        // The old listener is unregistered before the new one is stored, so at most one listener
        // gets readings.
        if (sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        sensorListener = listener;
        // On a device with no proximity sensor, the listener is stored but never registered.
        Sensor proximity = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (listener != null && proximity != null) {
            sensorManager.registerListener(listener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void setScoStateListener(ScoStateListener listener) {
        scoStateListener = listener;
    }

    public void setSpeakerOn(boolean on) {
        if (audioRouteEnabled && audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * While disabled, the audio stays where it is routed: setSpeakerOn does nothing.
     */
    public void setAudioRouteEnabled(boolean enabled) {
        audioRouteEnabled = enabled;
    }

    /**
     * Asks for the audio focus of the voice call stream; true when granted.
     */
    public boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        // Returns false at once when there is no AudioManager; otherwise it asks for transient
        // gain on the voice call stream.
        return audioManager != null && audioManager.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }

    public void release() {
        // Passing null unregisters the current sensor listener and registers nothing in its place.
        setSensorListener(null);
        scoStateListener = null;
        if (headsetManager != null) {
            headsetManager.unregister();
        }
    }

    public void disconnect() {
        // Does exactly what release does.
        release();
    }
}
