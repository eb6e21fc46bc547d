package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.mesh.proto.MeshDevManager;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MeshDevManager's managed commands: the device list is sent three times unanswered, a check times out. */
@RunWith(RobolectricTestRunner.class)
public class ManagedCommandTest {
    static long lists(Lamps lamps) {
        return lamps.written.stream().filter(f -> f.length == 4 && f[0] == 7 && f[1] == 0x10 && f[3] == 0).count();
    }

    @Test
    public void unansweredCommandsAreResentThenTimeOut() {
        AppRun run = AppRun.twoLamps();
        Lamps.runUntil(7000, () -> false); // the app's connect call holds for 6 s
        Lamps.Lamp a = run.lamps.get(AppRun.A);
        a.off = true; // nothing answers through A's link any more
        long before = lists(run.lamps);
        AppManager.getInstance().doGetDeviceList();
        Lamps.runUntil(14000, () -> false);
        assertEquals(before + 3, lists(run.lamps));

        long start = System.currentTimeMillis();
        MeshDevManager.getInstance().connectCheck(AppRun.A, 1, 2);
        AppRun.await("unanswered check drops the link", () -> run.lamps.linked() != a);
        assertTrue(System.currentTimeMillis() - start >= 9000);
    }
}
