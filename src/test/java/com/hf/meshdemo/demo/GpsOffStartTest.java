/*
 * Starts with GPS off. The app must open the location settings for a result and start no LE scan.
 * Once GPS is on and the settings result comes back, the scan must start.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A start with GPS off: the app opens the location settings and scans once GPS is on. */
@RunWith(RobolectricTestRunner.class)
public class GpsOffStartTest {
    @Test
    public void scanStartsOnceGpsIsTurnedOnInTheSettings() {
        MainActivity main = new AppRun(AppRun.A + "/-50", false).main;
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Gives the app half a second, so the empty check below is not just a scan that has not
        // started yet.
        Lamps.runUntil(500, () -> false);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result code is RESULT_CANCELED, yet the scan must still start, so the app goes by
        // the provider state and not by the code.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AppRun.await("scan started", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
