/*
 * Drives add-all from the UI with three unmeshed lamps and no saved addresses. The button label
 * carries the count, 3. After a click the screen closes, each lamp gets a bind toast and the mesh
 * id that AppRun saved, and the main list shows addresses 1, 2 and 3.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;

/** ScanListActivity's button adds every unmeshed lamp to the mesh. */
@RunWith(RobolectricTestRunner.class)
public class AddLampsTest {
    @Test
    public void addMeshBindsEveryLampAndListsThem() {
        AppRun run = new AppRun(AppRun.A + "/-50," + AppRun.B + "/-60," + AppRun.C + "/-70");
        // Waits until all three lamps are found before opening the screen; otherwise the label
        // would count fewer.
        AppRun.await("three unmeshed", () -> AppManager.getInstance().getUnMeshedDevices().size() == 3);
        run.main.findViewById(R.id.button_addDevice).performClick();
        ScanListActivity scan = AppRun.opened(run.main, ScanListActivity.class);
        Button add = scan.findViewById(R.id.button_addmesh);
        assertEquals("配网--3", add.getText().toString());
        add.performClick();
        // Allows up to 120 seconds for the whole run to bind three lamps and close the screen.
        assertTrue("screen closed", Lamps.runUntil(120000, scan::isFinishing));
        for (Lamps.Lamp lamp : run.lamps.lamps) {
            assertTrue(ShadowToast.showedToast(lamp.mac + " is Binded!"));
            assertEquals(0x1A2B, lamp.meshId);
        }
        AppRun.await("listed with addresses", () -> run.main.mMeshedDevBeans.size() == 3);
        // Sorting makes the check independent of bind order; with no saved addresses, three lamps
        // take 1 to 3.
        assertEquals("[1, 2, 3]", run.main.mMeshedDevBeans.stream().map(d -> d.getNaddr()).sorted()
                .collect(Collectors.toList()).toString());
    }
}
