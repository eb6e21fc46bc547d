/*
 * Starts with two meshed lamps linked through A. The all-on button must turn both lamps on, and
 * the all-off button must then turn both off.
 */
package com.hf.meshdemo.demo;

import com.hf.meshdemo.R;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** button_all_on and button_all_off switch every meshed lamp. */
@RunWith(RobolectricTestRunner.class)
public class AllOnOffTest {
    @Test
    public void allOnThenAllOff() {
        AppRun run = AppRun.twoLamps();
        Lamps.Lamp a = run.lamps.get(AppRun.A), b = run.lamps.get(AppRun.B);
        run.main.findViewById(R.id.button_all_on).performClick();
        // Checks each lamp's own state, so B has to be reached through the mesh and not just the
        // linked lamp.
        AppRun.await("all on", () -> a.state.onoff && b.state.onoff);
        run.main.findViewById(R.id.button_all_off).performClick();
        AppRun.await("all off", () -> !a.state.onoff && !b.state.onoff);
    }
}
