/*
 * Tracks whether a Bluetooth headset is connected and, when an SCO callback is given, opens
 * Bluetooth SCO audio for it. register() asks the adapter for HEADSET and A2DP profile proxies and
 * listens for SCO state broadcasts; the HEADSET proxy then adds a receiver for headset connection
 * changes. A connected headset triggers the headset callback and a delayed SCO start through
 * ScoHandler, while SCO broadcasts update scoState and drive the SCO callback. scoStarted records
 * whether this object started SCO, so disconnects, SCO errors and unregister() stop audio only in
 * those cases.
 */
package com.belrazo.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import android.support.v4.content.ContextCompat;

import com.belrazo.util.Log;

public final class BluetoothHeadsetManager {
    public interface ScoCallback {
        void onScoAudioDisconnected();

        void onScoAudioConnected();
    }

    public interface HeadsetCallback {
        void onHeadsetUnavailable();

        void onHeadsetAvailable();
    }

    private final Context       context;
    /**
     * Delays the SCO start by posting HEADSET_START_SCO_MSG. It is built with the no-argument
     * Handler constructor, so it runs on the looper of the thread that constructs this object, and
     * that thread must have one.
     */
    private final ScoHandler    scoHandler;
    /**
     * Null when no SCO callback is given. Each use is reached only when scoCallback is set, when
     * scoStarted is true, or after a null check.
     */
    private final AudioManager  audioManager;
    /**
     * Null unless the BLUETOOTH permission is granted at construction. In that case register() and
     * unregister() skip all adapter, proxy and receiver work.
     */
    private final BluetoothAdapter bluetoothAdapter;

    private ScoCallback         scoCallback     = null;
    private HeadsetCallback     headsetCallback = null;
    private BluetoothHeadset    headset         = null;
    private BluetoothA2dp       a2dp            = null;

    /**
     * True from the delayed startBluetoothSco call until the matching stopBluetoothSco, so SCO is
     * stopped only when this object started it.
     */
    private boolean scoStarted = false;
    /**
     * Last SCO state received from a broadcast. It is reset to disconnected when the headset goes
     * away or on unregister().
     */
    private int     scoState   = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

    public BluetoothHeadsetManager(final Context context, final HeadsetCallback headsetCallback, final ScoCallback scoCallback) {
        this.context = context;
        this.scoHandler = new ScoHandler();
        this.headsetCallback = headsetCallback;
        this.scoCallback = scoCallback;
        this.audioManager = scoCallback != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
        this.bluetoothAdapter = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED ?
                BluetoothAdapter.getDefaultAdapter() : null;
    }

    @SuppressLint("HandlerLeak")
    private class ScoHandler extends Handler {
        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            // Starts SCO when the delayed message arrives. With no AudioManager nothing starts and
            // scoStarted stays false.
            if (HEADSET_START_SCO_MSG == msg.what) {
                Log.d(TAG, "start sco audio...");
                if (null != audioManager) {
                    audioManager.startBluetoothSco();
                    scoStarted = true;
                }
            }
        }
    }

    private static final String TAG                     = "BluetoothHeadSetManager";
    private static final int    HEADSET_START_SCO_MSG   = 0x1234;

    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    };

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
            if (BluetoothProfile.HEADSET == profile) {
                Log.d(TAG, "onServiceConnected: HEADSET, " + proxy);
                // The receiver is registered only while no proxy is stored, so a repeated
                // onServiceConnected does not register it twice.
                if (null == headset) {
                    final IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                    context.registerReceiver(headsetReceiver, filter);
                }
                headset = (BluetoothHeadset) proxy;

                // Devices already connected when the proxy arrives are reported here.
                // requested=true means the start is not skipped when SCO already shows as
                // connected.
                if (!headset.getConnectedDevices().isEmpty()) {
                    onHeadsetAvailable(true);
                }
            } else if (BluetoothProfile.A2DP == profile) {
                Log.d(TAG, "onServiceConnected, A2DP, " + proxy);
                a2dp = (BluetoothA2dp) proxy;
            } else {
                Log.d(TAG, "onServiceConnected, profile=" + profile + ", " + proxy);
            }
        }

        @Override
        public void onServiceDisconnected(final int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.d(TAG, "onServiceDisconnected: HEADSET");
                // Unregisters only if a proxy was stored, which matches the registration in
                // onServiceConnected.
                if (null != headset) {
                    context.unregisterReceiver(headsetReceiver);
                    headset = null;
                }

                onHeadsetDisconnected();
            } else {
                Log.d(TAG, "onServiceDisconnected: " + profile);
            }
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }

            final int lastState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            final int preState  = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            Log.i(TAG, "headset profile connection state updates from " + preState + " to " + lastState);

            // Connecting and disconnecting states are ignored; only the final states call the
            // handlers.
            if (BluetoothHeadset.STATE_CONNECTED == lastState) {
                onHeadsetAvailable(false);
            } else if (BluetoothHeadset.STATE_DISCONNECTED == lastState) {
                onHeadsetDisconnected();
            }
        }
    };

    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                return;
            }

            // Stored before the callbacks run, so isScoConnected() already reflects the new state
            // inside them.
            scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            final int preScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            Log.i(TAG, "SCO audio state updates from " + preScoState + " to " + scoState);

            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoState) {
                if (null != scoCallback) {
                    scoCallback.onScoAudioConnected();
                }
            } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == scoState || AudioManager.SCO_AUDIO_STATE_ERROR == scoState) {
                if (null != scoCallback) {
                    scoCallback.onScoAudioDisconnected();
                }

                if (scoStarted) {
                    audioManager.stopBluetoothSco();
                    scoStarted = false;
                }
            } else if (AudioManager.SCO_AUDIO_STATE_CONNECTING == scoState) {
                // waiting...
                if (scoStarted) {
                }
            }
        }
    };

    /**
     * requested is true when called from the profile proxy and false when called from a connection
     * broadcast. Only the broadcast path skips the start when SCO is already connected.
     */
    private void onHeadsetAvailable(final boolean requested) {
        // let client know the headset is available, client can decide to start VOIP with the headset.
        if (null != headsetCallback) {
            headsetCallback.onHeadsetAvailable();
        }

        // start SCO audio after a delay when a SCO audio callback is set
        if (null != scoCallback) {
            if (scoStarted) {
                Log.d(TAG, "onHeadSetAvailable, ignore: startBluetoothSco was already invoked");
            } else {
                if (!requested && isScoConnected()) {
                    Log.d(TAG, "onHeadSetAvailable, ignore: SCO audio state is " + scoState);
                    return;
                }

                // The hasMessages check keeps a single pending start. For example, two connection
                // reports 500 ms apart queue one message, which fires 1500 ms after the first
                // report.
                if (!scoHandler.hasMessages(HEADSET_START_SCO_MSG)) {
                    scoHandler.sendEmptyMessageDelayed(HEADSET_START_SCO_MSG, 1500);
                }
            }
        }
    }

    /**
     * Cancels any pending delayed start and stops SCO only if this object started it.
     */
    private void onHeadsetDisconnected() {
        if (null != headsetCallback) {
            headsetCallback.onHeadsetUnavailable();
        }

        // let client know SCO audio is disconnected if it was connected
        if (null != scoCallback) {
            if (isScoConnected()) {
                if (null != scoCallback) {
                    scoCallback.onScoAudioDisconnected();
                }
            }
            // Reset here so a later onHeadsetAvailable(false) does not see a stale connected state
            // and skip the start.
            scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

            scoHandler.removeMessages(HEADSET_START_SCO_MSG);
            if (scoStarted) {
                audioManager.stopBluetoothSco();
                scoStarted = false;
            }
        }
    }

    /**
     * Reads the last broadcast state, so it is false before any SCO broadcast and after a reset.
     */
    public boolean isScoConnected() {
        return AudioManager.SCO_AUDIO_STATE_CONNECTED == scoState;
    }

    @SuppressWarnings("MissingPermission")
    public void register() {
        if (null != bluetoothAdapter) {
            // Proxies arrive later through profileListener. Until onServiceConnected runs, headset
            // and a2dp stay null.
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
            bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);

            if (null != scoCallback) {
                // The SCO receiver is registered only when both the adapter and the SCO callback
                // are present, and unregister() checks the same two conditions before
                // unregistering it.
                final IntentFilter scoFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                context.registerReceiver(scoReceiver, scoFilter);
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    public void unregister() {
        // Cancelled first, so a pending message cannot start SCO after teardown.
        scoHandler.removeMessages(HEADSET_START_SCO_MSG);

        if (null != bluetoothAdapter) {
            if (null != scoCallback) {
                // Stops SCO when this object started it or when SCO is reported connected.
                if ((scoStarted || isScoConnected()) && null != audioManager) {
                    audioManager.stopBluetoothSco();
                }
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. This call therefore relies on register() having run, and on
                // unregister() not having run already since then.
                context.unregisterReceiver(scoReceiver);
            }
            if (null != headset) {
                context.unregisterReceiver(headsetReceiver);
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                headset = null;
            }
            if (null != a2dp)   bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
        }

        scoStarted      = false;
        scoState        = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
        // The headset callback is cleared so no later path can report to it; scoCallback is kept.
        headsetCallback = null;
    }
}
