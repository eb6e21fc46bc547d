/*
 * Fills all 120 addresses with other MACs, so A cannot get one. Leaving and coming back mid-run
 * must re-enable the add button with its count of 1. A second run must still close the screen,
 * with A left at address 0.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Add-all with all 120 addresses taken: leaving the screen frees its button, and a run ends adding nothing. */
@RunWith(RobolectricTestRunner.class)
public class AddNoAddressTest {
    @Test
    public void leavingFreesTheButtonAndTheRunEnds() {
        AppRun run = new AppRun(AppRun.A + "/-50");
        for (int n = 1; n <= 120; n++) {
            // The MACs run from ...:01:01 to ...:01:78, so none equals A and A stays unmeshed.
            AppConfig.getInstance().addDevNaddrMac(n, String.format("AC:CF:23:00:01:%02X", n), 0);
        }
        AppRun.await("unmeshed lamp", () -> AppManager.getInstance().getUnMeshedDevices().size() == 1);
        run.main.findViewById(R.id.button_addDevice).performClick();
        ScanListActivity scan = AppRun.opened(run.main, ScanListActivity.class);
        Button add = scan.findViewById(R.id.button_addmesh);
        add.performClick();
        // Pause, stop, restart and resume while the first run is still going.
        AppRun.away(scan);
        assertTrue(add.isEnabled());
        assertEquals("配网--1", add.getText().toString());

        add.performClick();
        // The run must end on its own within 60 seconds, even though it adds nothing.
        assertTrue("screen closed", Lamps.runUntil(60000, scan::isFinishing));
        assertEquals(0, run.lamps.get(AppRun.A).naddr);
    }
}
