/*
 * Feeds advertised names for one device into BleLinker's LE scan callback and records what it
 * reports through OnLinkListener. Only two of the five names produce a report: one meshed and one
 * unmeshed.
 */
package com.hf.meshdemo.mesh.link;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** How BleLinker reads a lamp's advertised name. */
@RunWith(RobolectricTestRunner.class)
public class BleNameTest {
    @Test
    public void nameGivesMeshedBitTypeAndIdXoredWithMac() {
        List<String> seen = new ArrayList<>();
        BleLinker linker = BleLinker.getInstance(RuntimeEnvironment.getApplication());
        linker.setOnLinkListener(new OnLinkListener() {
            public void onBleConnected(String mac) {}
            public void onBleDisconnected() {}
            public void onMeshDeviceScaned(String mac, int devType, int rssi, int meshId) {
                seen.add(String.format("meshed %s %d %d %X", mac, devType, rssi, meshId));
            }
            public void onUnmeshDeviceScaned(String mac, int devType, int rssi, int factoryId) {
                seen.add(String.format("unmeshed %s %d %d %d", mac, devType, rssi, factoryId));
            }
            public void onDataRecv(byte[] b) {}
        });
        linker.init();
        linker.doScanBle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice lamp = adapter.getRemoteDevice("AC:CF:23:00:12:34");
        // For BLMesh8A_81F the set top bit of 8A marks meshed with type 0A, 10, and 81F xor the
        // address's last two bytes 1234 gives mesh id 1A2B; for BLMesh0A_12FC, 12FC xor 1234 gives
        // factory id C8, 200. The name with no id part, the one with type 00 and the one with
        // another prefix report nothing.
        for (String name : new String[] {"BLMesh8A_81F", "BLMesh0A_12FC", "BLMesh0A", "BLMesh00_12FC", "Lamp0A_12FC"}) {
            shadowOf(lamp).setName(name);
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(lamp, -50, new byte[0]);
        }
        assertEquals("[meshed AC:CF:23:00:12:34 10 -50 1A2B, unmeshed AC:CF:23:00:12:34 10 -50 200]", seen.toString());
    }
}
