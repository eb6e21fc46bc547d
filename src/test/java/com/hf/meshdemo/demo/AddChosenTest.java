/*
 * Adds chosen lamps over an existing link, then searches through the mesh. A is meshed at address
 * 1 and linked. B and C are in reach, and D is too weak for the phone. B added by MAC takes the
 * next address, 2, and C stays unaddressed. C added through the list form then takes 3, and a
 * 7-second mesh search finds D.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;

import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** doAddDeviceToMesh(mac) and (list) over the link; doSearchUnmeshedDevices through the mesh. */
@RunWith(RobolectricTestRunner.class)
public class AddChosenTest {
    /**
     * At -127 the phone cannot reach D, so only a search through the mesh can find it.
     */
    static final String D = "AC:CF:23:00:00:05";

    @Test
    public void namedLampsJoinAndSearchFindsLampsOutOfPhoneRange() {
        AppRun run = new AppRun(AppRun.meshed(AppRun.A, -50, 1) + "," + AppRun.B + "/-60," + AppRun.C + "/-70,"
                + D + "/-127").connected(AppRun.A);
        AppManager app = AppManager.getInstance();
        Lamps.Lamp b = run.lamps.get(AppRun.B), c = run.lamps.get(AppRun.C);
        app.doAddDeviceToMesh(AppRun.B);
        // Both sides are checked: the lamp's own address and the entry in the app's meshed list.
        AppRun.await("B joined", () -> b.naddr == 2 && app.getMeshedDevices().stream()
                .anyMatch(d -> d.getMac().equals(AppRun.B) && d.getNaddr() == 2));
        assertEquals(0, c.naddr);
        app.doAddDeviceToMesh(Collections.singletonList(AppRun.C));
        AppRun.await("C joined", () -> c.naddr == 3);
        // The argument is the search time in milliseconds.
        app.doSearchUnmeshedDevices(7000);
        AppRun.await("D answered the search", () -> app.getUnMeshedDevices().stream().anyMatch(d -> d.getMac().equals(D)));
    }
}
