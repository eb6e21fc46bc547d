/*
 * Calls AppManager and MeshDevManager directly over two simulated lamps, checking each call's
 * effect on the lamps' state or on the frames written to them. The switch calls toggle rather than
 * set, so each wait depends on the state the previous step left. A listener registered on
 * MeshDevHelper collects the timer read back from lamp A. Group, scene and device deletion are
 * checked both on the lamps and in AppConfig.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.mesh.proto.MeshDevManager;
import com.hf.meshdemo.mesh.proto.TimerBean;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The AppItf calls that no screen makes. */
@RunWith(RobolectricTestRunner.class)
public class OtherCallsTest {
    @Test
    public void otherMeshCallsReachTheLamps() {
        AppRun run = AppRun.twoLamps();
        AppManager app = AppManager.getInstance();
        Lamps.Lamp a = run.lamps.get(AppRun.A), b = run.lamps.get(AppRun.B);
        List<Integer> both = Arrays.asList(1, 2);

        // Address 1 is lamp A: A goes from off to on while B stays off.
        app.doSetLampSwitch(false, 1);
        AppRun.await("A toggled on", () -> a.state.onoff && !b.state.onoff);
        app.doSetLampWightSwitch(false, 1);
        AppRun.await("A white toggled on", () -> a.state.white);
        app.doSetLampColorTemperature(false, 1, 3000);
        AppRun.await("A colour temperature", () -> a.state.colorTemp == 3000);
        // A was on and B off, so toggling both gives A off and B on.
        app.doMultiSetLampSwitch(both);
        AppRun.await("both toggled", () -> !a.state.onoff && b.state.onoff);
        app.doMultiSetLampWightSwitch(both);
        AppRun.await("both white toggled", () -> !a.state.white && b.state.white);
        app.doMultiSetLampColorTemperature(both, 4500);
        AppRun.await("both colour temperature", () -> a.state.colorTemp == 4500 && b.state.colorTemp == 4500);

        // The timer is put straight into lamp A's slot 1, so only the read path is under test.
        Lamps.Timer t = new Lamps.Timer();
        t.hour = 6;
        t.min = 45;
        t.repeat = true;
        t.enabled = true;
        a.timers[1] = t;
        List<Object> read = new ArrayList<>();
        MeshDevHelper.getInstance().registListener(MeshDevHelper.TYPE_MESHDEV_RECV, new MeshDevHelper.MeshDevListener() {
            @Override
            public void meshDevRecved(String cmd, int saddr, boolean state, Object recvPara) {
                // Only GetTimer answers are kept; other received commands are ignored.
                if (cmd.equals("GetTimer")) read.add(recvPara);
            }
        });
        app.doGetLampTimer(1, 1);
        AppRun.await("timer read", () -> !read.isEmpty());
        assertEquals("Idx:1,true,6:45,0,true", ((TimerBean) read.get(0)).toString());

        // Asking for the device list with 1 and 2 must write a four-byte frame 7, 0x10, 1, 2.
        MeshDevManager.getInstance().getDeviceList(1, 2);
        AppRun.await("one lamp's entry asked for", () -> run.lamps.written.stream()
                .anyMatch(f -> f[0] == 7 && f[1] == 0x10 && f[2] == 1 && f[3] == 2));

        // Seconds and milliseconds are combined: 1800000000 s plus 250 ms gives the lamps' clock
        // 1800000000250.
        app.doBroadcastTime(1800000000L, 250);
        AppRun.await("clocks set", () -> a.clock == 1800000000250L && b.clock == 1800000000250L);

        // Group 5 is put into AppConfig directly, so doDelGroup only has to remove it from the
        // kept list.
        AppConfig.getInstance().editGaddrMac("g", 5, Collections.singletonList(AppRun.A));
        app.doDelGroup(5);
        assertTrue(app.getGroupList().isEmpty());
        app.doEditScene(3, Arrays.asList(AppRun.A, AppRun.B));
        AppRun.await("scene 3 kept", () -> a.scenes.containsKey(3) && b.scenes.containsKey(3));
        app.doDelScene(3);
        AppRun.await("scene 3 gone", () -> a.scenes.isEmpty() && b.scenes.isEmpty());
        assertTrue(app.getSceneList().isEmpty());

        // Deleting B must clear its node address, mark it deleted in AppConfig and leave one
        // meshed device.
        app.doDelDeviceFromMesh(Collections.singletonList(AppRun.B));
        AppRun.await("B deleted", () -> b.naddr == 0 && AppConfig.getInstance().isDeviceDeleted(AppRun.B)
                && app.getMeshedDevices().size() == 1);
    }
}
