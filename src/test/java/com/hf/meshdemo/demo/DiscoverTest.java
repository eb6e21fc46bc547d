/*
 * Checks how the periodic scan sorts lamps. A of this mesh lands in the meshed list, and B,
 * unmeshed, in the unmeshed list. C carries mesh 7777 with key 1234, so it appears in neither. The
 * add screen then shows a count of 1 and a row for B labelled Device- followed by its MAC.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.mesh.proto.DevBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The periodic scan sorts lamps of this mesh and unmeshed lamps of this factory id. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    @Test
    public void scanFindsMeshedAndUnmeshedLamps() {
        AppRun run = new AppRun(AppRun.meshed(AppRun.A, -50, 1) + "," + AppRun.B + "/-60,"
                + AppRun.C + "/-55/7777/1234/1");
        AppManager app = AppManager.getInstance();
        // Waits for both lists: the unmeshed list holding one lamp, and A's meshed entry carrying
        // an rssi above 0.
        AppRun.await("lamps seen", () -> app.getUnMeshedDevices().size() == 1
                && app.getMeshedDevices().stream().anyMatch(d -> d.getMac().equals(AppRun.A) && d.getRssi() > 0));
        assertEquals(AppRun.B, app.getUnMeshedDevices().get(0).getMac());
        // C has a mesh id and an address of its own but is not of this mesh, so it must not show
        // up as meshed.
        assertFalse(app.getMeshedDevices().stream().map(DevBean::getMac).anyMatch(AppRun.C::equals));

        run.main.findViewById(R.id.button_addDevice).performClick();
        ScanListActivity scan = AppRun.opened(run.main, ScanListActivity.class);
        // The label counts the unmeshed lamps, here only B.
        assertEquals("配网--1", ((Button) scan.findViewById(R.id.button_addmesh)).getText().toString());
        ListView list = scan.findViewById(R.id.listView_video);
        assertEquals("Device-" + AppRun.B,
                ((TextView) AppRun.row(list, 0).findViewById(R.id.tv_group_name)).getText().toString());
    }
}
