package com.hf.meshdemo.demo;

import com.hf.meshdemo.R;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** button_reconnect drops the link and the app links again through the strongest lamp. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    @Test
    public void reconnectDropsAndRemakesTheLink() {
        AppRun run = AppRun.twoLamps();
        Lamps.runUntil(7000, () -> false); // the app's connect call holds for 6 s
        int links = run.lamps.links;
        ShadowToast.reset();
        run.main.findViewById(R.id.button_reconnect).performClick();
        AppRun.await("link dropped", () -> run.lamps.linked() == null);
        AppRun.await("new link", () -> run.lamps.links == links + 1);
        run.connected(AppRun.A);
    }
}
