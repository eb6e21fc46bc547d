/*
 * Puts A and B in group 1 and scene 2, then deletes B from its lamp screen. The screen closes, B
 * goes back to address 0, and the main list keeps only A. B is marked deleted and removed from the
 * group and the scene.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** button_delDevice takes the lamp out of the mesh, the list, its groups and scenes. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    @Test
    public void deleteRemovesLampEverywhere() {
        AppRun run = AppRun.twoLamps();
        AppConfig config = AppConfig.getInstance();
        // Mutable ArrayList copies, unlike the fixed-size list that Arrays.asList returns.
        config.editGaddrMac("g", 1, new ArrayList<>(Arrays.asList(AppRun.A, AppRun.B)));
        config.editSaddrMac(2, new ArrayList<>(Arrays.asList(AppRun.A, AppRun.B)));
        DevColorLampActivity screen = run.lampScreen(AppRun.B);
        screen.findViewById(R.id.button_delDevice).performClick();
        // The screen is finishing right after the click, before the lamp answers.
        assertTrue(screen.isFinishing());
        AppRun.await("B left", () -> run.lamps.get(AppRun.B).naddr == 0 && run.main.mMeshedDevBeans.size() == 1);
        assertTrue(config.isDeviceDeleted(AppRun.B));
        assertEquals(Collections.singletonList(AppRun.A), config.getGroupMacList(1));
        assertEquals(Collections.singletonList(AppRun.A), config.getSceneMacList(2));
    }
}
