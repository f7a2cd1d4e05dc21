/*
 * Checks that BluetoothHeadsetManager reports a headset and its SCO audio link through its two
 * callbacks, using shadows for the adapter, headset proxy and broadcasts. One connected headset is
 * set up before register, then broadcasts connect SCO audio and disconnect the headset. The
 * callbacks append to one list so the test can check both what was reported and in what order.
 */
package com.belrazo.core.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** A Bluetooth headset comes and goes (Robolectric's Bluetooth and audio shadows stand in for the device). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetManagerTest {

    @Test
    public void headsetAndScoAudioComeAndGo() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the adapter and headset proxy are touched.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The headset proxy reports this one device as connected.
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // Any request to the adapter for the HEADSET profile is answered with this proxy.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        final List<String> heard = new ArrayList<>();
        BluetoothHeadsetManager manager = new BluetoothHeadsetManager(app, new BluetoothHeadsetManager.HeadsetCallback() {
            public void onHeadsetUnavailable() {
                heard.add("headset gone");
            }

            public void onHeadsetAvailable() {
                heard.add("headset");
            }
        }, new BluetoothHeadsetManager.ScoCallback() {
            public void onScoAudioDisconnected() {
                heard.add("sco gone");
            }

            public void onScoAudioConnected() {
                heard.add("sco");
            }
        });
        manager.register();
        // Runs work posted on the main looper within the next 1500 ms, after which the headset is
        // expected to have been reported.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        // Broadcasts are delivered on the main looper, so it is idled before checking the SCO
        // state.
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isScoConnected());

        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        // No SCO disconnect broadcast is sent, so the "sco gone" entry must come from losing the
        // headset, and after "headset gone".
        assertEquals(List.of("headset", "sco", "headset gone", "sco gone"), heard);
        assertFalse(manager.isScoConnected());
    }
}
