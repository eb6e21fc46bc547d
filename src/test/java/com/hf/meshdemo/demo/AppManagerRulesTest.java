/*
 * Checks AppManager's rules on what it sends, in one run. A and B are meshed at 1 and 2; C and D
 * are unmeshed. A group call reaches group members only. A colour with red plus green over 1000 is
 * not sent. Enable, disable and delete change the stored timer, and binding two lamps gives one
 * callback each, with the first not finished.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** AppManager's rules on the way from a call to the lamps: groups, colour sum, timer ctrl, binding. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerRulesTest {
    static final String D = "AC:CF:23:00:00:05";

    @Test
    public void callsReachTheLampsAsTheRulesSay() {
        AppRun run = new AppRun(AppRun.meshed(AppRun.A, -50, 1) + "," + AppRun.meshed(AppRun.B, -60, 2) + ","
                + AppRun.C + "/-70," + D + "/-75").connected(AppRun.A);
        AppManager app = AppManager.getInstance();
        Lamps.Lamp a = run.lamps.get(AppRun.A), b = run.lamps.get(AppRun.B);

        // a group call goes to the group's members only
        AppConfig.getInstance().editGaddrMac("g", 1, Collections.singletonList(AppRun.B));
        // The first argument picks group addressing, so 1 is group 1, which holds only B; A must
        // stay off.
        app.doSetLampOnoff(true, 1, true);
        AppRun.await("member on", () -> b.state.onoff);
        assertFalse(a.state.onoff);

        // red and green over 1000 together send nothing
        app.doSetLampColor(false, 1, 600, 400);
        AppRun.await("colour", () -> a.state.red == 600);
        // 700 + 400 = 1100, over 1000, so nothing reaches A and red stays at 600 after the wait.
        app.doSetLampColor(false, 1, 700, 400);
        Lamps.runUntil(1500, () -> false);
        assertEquals(600, a.state.red);

        // disable, enable and delete are timer ctrl 2, 3 and 0
        app.doSetLampTimer(false, 1, 0, 1, 8, 0, true, false);
        AppRun.await("timer set", () -> a.timers[0] != null);
        app.doEnableLampTimer(false, 1, 0, false);
        AppRun.await("timer disabled", () -> !a.timers[0].enabled);
        app.doEnableLampTimer(false, 1, 0, true);
        AppRun.await("timer enabled", () -> a.timers[0].enabled);
        // Delete clears the slot, so the lamp's timers[0] goes back to null.
        app.doDelLampTimer(false, 1, 0);
        AppRun.await("timer deleted", () -> a.timers[0] == null);

        // one bindingOK per lamp, not finished while another lamp is still unbound
        List<String> bound = Collections.synchronizedList(new ArrayList<>());
        MeshDevHelper.getInstance().registListener(MeshDevHelper.TYPE_BINDING_FINISHED, new MeshDevHelper.MeshDevListener() {
            @Override
            public void bindingOK(String mac, boolean finished) {
                bound.add(mac + " " + finished);
            }
        });
        // C and D are unmeshed and in reach, at -70 and -75.
        app.doAddDeviceToMesh(Arrays.asList(AppRun.C, D));
        AppRun.await("both bound", () -> bound.size() == 2);
        // Waits 4 more seconds, so a third, late callback would fail the size check.
        Lamps.runUntil(4000, () -> false);
        assertEquals(2, bound.size());
        assertNotEquals(bound.get(0).split(" ")[0], bound.get(1).split(" ")[0]);
        // The first lamp's callback must not say finished, because D is still unbound then.
        assertEquals("false", bound.get(0).split(" ")[1]);
    }
}
