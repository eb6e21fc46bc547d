/*
 * Drives the MeshDevManager singleton with scan reports and a raw answer frame, then reads back
 * three things: which lamps it keeps as meshed or unmeshed, which meshed lamp getMaxRssiInMeshed
 * picks, and how repeated checkScanTimeout calls age them. Setup first initialises AppConfig and
 * AppManager with the Robolectric application and only then takes the manager. It also sets mesh
 * id 0x1A2B and installs a listener whose callbacks all do nothing.
 */
package com.hf.meshdemo.mesh.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** Which scanned lamps MeshDevManager keeps, which it links to first, and how scans age them. */
@RunWith(RobolectricTestRunner.class)
public class MeshDevManagerTest {
    MeshDevManager mm;

    @Before
    public void start() {
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        AppManager.init(RuntimeEnvironment.getApplication());
        mm = MeshDevManager.getInstance();
        // Scans below are matched against the first value, 0x1A2B; a lamp scanned with another id,
        // such as 0x7777, is not kept as meshed.
        mm.setMeshPara(0x1A2B, 0x55AA);
        mm.setProtoListener(new ProtoListener() {
            public void bleConnected(String mac) {}
            public void bleDisconnected() {}
            public void meshedDeviceAdded(String mac) {}
            public void meshedDeviceDeled(String mac) {}
            public void unmeshedDeviceUpdate() {}
            public void addrCtrlRsp(int cmdType, int saddr, boolean state, Object result) {}
            public void connectCheckRsp(String mac, long ms, int onoff) {}
        });
    }

    static String mac(int i) {
        // The last MAC byte is two upper-case hex digits, so mac(0x21) is AC:CF:23:00:02:21.
        return String.format("AC:CF:23:00:02:%02X", i);
    }

    @Test
    public void strongestLampFirstPassingOverExceptionsAndUnmeshedOnes() {
        mm.onMeshDeviceScaned(mac(1), 10, -50, 0x1A2B);
        mm.onMeshDeviceScaned(mac(2), 10, -40, 0x1A2B);
        mm.onMeshDeviceScaned(mac(3), 10, -30, 0x1A2B);
        mm.onMeshDeviceScaned(mac(4), 10, -20, 0x7777);
        assertNull(mm.findMeshedDevByMac(mac(4)));
        // With nothing excluded the strongest meshed lamp wins: mac 3 at -30 over -40 and -50,
        // while mac 4 at -20 is louder but in another mesh.
        assertEquals(mac(3), mm.getMaxRssiInMeshed(Collections.emptyList()).getMac());
        assertEquals(mac(2), mm.getMaxRssiInMeshed(Collections.singletonList(mac(3))).getMac());
        // After mac 2 is scanned as unmeshed, the next pick with mac 3 excluded goes past it to
        // mac 1.
        mm.onUnmeshDeviceScaned(mac(2), 10, -40, 200);
        assertEquals(mac(1), mm.getMaxRssiInMeshed(Collections.singletonList(mac(3))).getMac());
        // When every remaining meshed lamp is excluded the pick is null.
        assertNull(mm.getMaxRssiInMeshed(Arrays.asList(mac(1), mac(3))));
    }

    @Test
    public void macQueryAnswerMovesAKnownLampToItsAddress() {
        mm.onMeshDeviceScaned(mac(0x21), 10, -50, 0x1A2B);
        byte[] answer = new byte[20];
        // The answer holds 7, 9, address 7, the six MAC bytes of mac(0x21) and then 10; the rest
        // of the 20 bytes stays zero.
        System.arraycopy(new byte[] {7, 9, 7, (byte) 0xAC, (byte) 0xCF, 0x23, 0, 2, 0x21, 10}, 0, answer, 0, 10);
        mm.onDataRecv(answer);
        // The lamp already known by that MAC now carries address 7 from the third byte of the
        // answer.
        assertEquals(7, mm.findMeshedDevByMac(mac(0x21)).getNaddr());
    }

    @Test
    public void scansAgeMeshedLampsOfflineAndDropUnmeshedOnes() {
        mm.onMeshDeviceScaned(mac(11), 10, -50, 0x1A2B);
        mm.onUnmeshDeviceScaned(mac(12), 10, -60, 200);
        // An unmeshed lamp reported with 250 in the last argument is not kept, while the one
        // reported with 200 is.
        mm.onUnmeshDeviceScaned(mac(13), 10, -60, 250);
        assertNull(mm.findUnmeshedDevByMac(mac(13)));
        // Two timeout checks age neither lamp; the third marks the meshed one offline but keeps
        // it, and removes the unmeshed one.
        mm.checkScanTimeout();
        mm.checkScanTimeout();
        assertFalse(mm.isDeviceOffline(mac(11)));
        assertNotNull(mm.findUnmeshedDevByMac(mac(12)));
        mm.checkScanTimeout();
        assertTrue(mm.isDeviceOffline(mac(11)));
        assertNotNull(mm.findMeshedDevByMac(mac(11)));
        assertNull(mm.findUnmeshedDevByMac(mac(12)));
    }
}
