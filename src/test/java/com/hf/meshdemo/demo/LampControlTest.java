/*
 * Opens the lamp screen for one simulated lamp and checks that each switch and bar changes that
 * lamp's state, waiting after every step because commands arrive asynchronously.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;
import android.widget.Switch;

import com.hf.meshdemo.R;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DevColorLampActivity's switches and bars change its lamp. */
@RunWith(RobolectricTestRunner.class)
public class LampControlTest {
    @Test
    public void switchesAndBarsChangeTheLamp() {
        AppRun run = AppRun.oneLamp();
        Lamps.Lamp a = run.lamps.get(AppRun.A);
        DevColorLampActivity screen = run.lampScreen(AppRun.A);
        ((Switch) screen.findViewById(R.id.switchOnoff)).setChecked(true);
        AppRun.await("on", () -> a.state.onoff);
        ((Switch) screen.findViewById(R.id.switchWightOnoff)).setChecked(true);
        AppRun.await("white on", () -> a.state.white);
        AppRun.slide((SeekBar) screen.findViewById(R.id.seekBarLevel), 400);
        AppRun.await("level", () -> a.state.level == 400);
        AppRun.slide((SeekBar) screen.findViewById(R.id.seekBarColor), 50);
        // With the colour bar at 50 the lamp gets red 500 and green 500, and the screen's swatch
        // must show opaque 127, 127, 0.
        AppRun.await("colour", () -> a.state.red == 500 && a.state.green == 500);
        assertEquals(Color.argb(255, 127, 127, 0),
                ((ColorDrawable) screen.findViewById(R.id.textView_color).getBackground()).getColor());
    }
}
