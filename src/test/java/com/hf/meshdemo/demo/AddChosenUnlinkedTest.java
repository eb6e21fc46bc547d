package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;

import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A chosen lamp added with no link yet: the app links through the named lamp and adds it alone. */
@RunWith(RobolectricTestRunner.class)
public class AddChosenUnlinkedTest {
    @Test
    public void onlyTheNamedLampJoins() {
        AppRun run = new AppRun(AppRun.A + "/-50," + AppRun.B + "/-60," + AppRun.C + "/-70");
        AppManager app = AppManager.getInstance();
        AppRun.await("three unmeshed", () -> app.getUnMeshedDevices().size() == 3);
        app.doAddDeviceToMesh(Collections.singletonList(AppRun.B));
        AppRun.await("B joined", () -> run.lamps.get(AppRun.B).naddr == 1);
        Lamps.runUntil(3000, () -> false);
        assertEquals(0, run.lamps.get(AppRun.A).naddr);
        assertEquals(0, run.lamps.get(AppRun.C).naddr);
    }
}
