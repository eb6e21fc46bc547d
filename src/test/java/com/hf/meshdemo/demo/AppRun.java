package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.util.SharedPreferencesUtil;
import com.hf.meshdemo.stubs.Lamps;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the app started from MainActivity on lamps that the stand-in plays, after a run
 * that left mesh 0x1A2B with key 0x55AA and saved the lamps of that mesh.
 */
class AppRun {
    static final String A = "AC:CF:23:00:00:02", B = "AC:CF:23:00:00:03", C = "AC:CF:23:00:00:04";
    final Lamps lamps;
    final MainActivity main;

    AppRun(String spec) {
        this(spec, true);
    }

    /** gps: whether location is on when the app starts. */
    AppRun(String spec, boolean gps) {
        SharedPreferencesUtil.init(RuntimeEnvironment.getApplication());
        SharedPreferencesUtil.keepShared("MESHID", 0x1A2B);
        SharedPreferencesUtil.keepShared("MESHKEY", 0x55AA);
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        for (String lamp : spec.split(",")) {
            String[] p = lamp.split("/");
            if (p.length == 5 && p[3].equals("55AA")) {
                AppConfig.getInstance().addDevNaddrMac(Integer.parseInt(p[4]), p[0], 0);
            }
        }
        lamps = new Lamps(spec).start(RuntimeEnvironment.getApplication());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A lamp of this mesh at address naddr. */
    static String meshed(String mac, int rssi, int naddr) {
        return mac + "/" + rssi + "/1A2B/55AA/" + naddr;
    }

    /** Lamps A (strongest) and B of this mesh, the app linked through A. */
    static AppRun twoLamps() {
        return new AppRun(meshed(A, -50, 1) + "," + meshed(B, -60, 2)).connected(A);
    }

    static AppRun oneLamp() {
        return new AppRun(meshed(A, -50, 1)).connected(A);
    }

    /** Waits for done, then a moment more, as a user reading the screen before the next tap. */
    static void await(String what, BooleanSupplier done) {
        assertTrue(what, Lamps.runUntil(60000, done));
        Lamps.runUntil(300, () -> false);
    }

    /** A user dragging bar to progress and letting go. */
    static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The message of the dialog shown last, or "". */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /** Waits until the app has linked to mac and its connect check passed. */
    AppRun connected(String mac) {
        await(mac + " connected", () -> (mac + " connected!").equals(ShadowToast.getTextOfLatestToast())
                && lamps.get(mac) == lamps.linked());
        return this;
    }

    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** The activity that from has just started, created from its intent. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** The user leaves a screen that opened() made. */
    static void back(Activity screen) {
        screens.remove(screen).pause().stop().destroy();
    }

    /** The user switches to another app and comes back to screen. */
    static void away(Activity screen) {
        screens.get(screen).pause().stop().restart().resume();
    }

    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** DevColorLampActivity opened from mac's row of the main list. */
    DevColorLampActivity lampScreen(String mac) {
        ListView list = main.findViewById(com.hf.meshdemo.R.id.deviceList);
        await(mac + " listed", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (main.mMeshedDevBeans.get(i).getMac().equals(mac)) return true;
            }
            return false;
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (main.mMeshedDevBeans.get(i).getMac().equals(mac)) row(list, i).performClick();
        }
        return opened(main, DevColorLampActivity.class);
    }
}
