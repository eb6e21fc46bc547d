/*
 * Opens the mode screen from one lamp's control screen and checks that mode buttons, the speed bar
 * and the DIY colour bar each reach the simulated lamp.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.hf.meshdemo.R;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LampModeActivity's mode buttons, speed bar and DIY colour bar. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    @Test
    public void modeSpeedAndDiyColourReachTheLamp() {
        AppRun run = AppRun.oneLamp();
        Lamps.Lamp a = run.lamps.get(AppRun.A);
        DevColorLampActivity screen = run.lampScreen(AppRun.A);
        screen.findViewById(R.id.button_mode).performClick();
        LampModeActivity modes = AppRun.opened(screen, LampModeActivity.class);
        SeekBar speed = modes.findViewById(R.id.seekBarModeSpeed), colour = modes.findViewById(R.id.seekBarModeColor);
        modes.findViewById(R.id.btn_mode_3).performClick();
        // Choosing mode 3 sends speed 0xFFFF with it and leaves the colour bar disabled.
        AppRun.await("mode 3", () -> a.state.mode == 3 && a.state.speed == 0xFFFF);
        assertFalse(colour.isEnabled());
        AppRun.slide(speed, 40);
        // Moving the speed bar keeps mode 3 and sends the bar's value, 40, as the speed.
        AppRun.await("speed", () -> a.state.mode == 3 && a.state.speed == 40);
        modes.findViewById(R.id.btn_mode_13).performClick();
        AppRun.await("mode 13", () -> a.state.mode == 13);
        // Mode 13 is one for which the colour bar is enabled.
        assertTrue(colour.isEnabled());
        AppRun.slide(colour, 150);
        // Colour bar position 150 arrives as DIY red 0 and green 500.
        AppRun.await("DIY colour", () -> a.diyRed == 0 && a.diyGreen == 500);
    }
}
