/*
 * Starts the app and checks the main screen: the version line, the ids kept in shared preferences,
 * the presence of each main button and the device list, and that a BLE scan is registered.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start shows the main screen, keeps its ids and starts the periodic scan. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsMainScreenSavesIdsAndScans() {
        MainActivity main = new AppRun(AppRun.A + "/-50").main;
        String line = ((TextView) main.findViewById(R.id.textView_version)).getText().toString();
        // The version line ends with LM and twelve lowercase hex digits, which must equal the kept
        // LOGMAC value.
        assertTrue(line, line.matches("ver:1\\.0,FId:200,Num:0,LM:[0-9a-f]{12}"));
        assertTrue(line.endsWith(SharedPreferencesUtil.queryValue("LOGMAC")));
        assertNotNull(SharedPreferencesUtil.queryIntValue("MESHID"));
        assertNotNull(SharedPreferencesUtil.queryIntValue("MESHKEY"));
        for (int id : new int[] {R.id.button_addDevice, R.id.button_MultiSend, R.id.button_scene_list,
                R.id.button_all_on, R.id.button_all_off, R.id.button_reconnect, R.id.deviceList}) {
            assertNotNull(main.findViewById(id));
        }
        // The scan begins after start, so the test waits until an LE scan callback appears on the
        // shadow adapter.
        AppRun.await("scan started", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
