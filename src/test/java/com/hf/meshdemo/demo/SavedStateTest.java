/*
 * Fills AppConfig with two devices, a group, a scene and a timer before MainActivity starts, then
 * opens each screen from its button and checks that it shows what was kept. No lamp is connected,
 * so everything shown comes from the saved records.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.proto.TimerBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** What a run saved comes back at the next start; every screen opens from its button. */
@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    /**
     * Shortcut that returns the view found by id under any view as a TextView, sparing a cast at
     * each assertion.
     */
    static TextView text(android.view.View v, int id) {
        return v.findViewById(id);
    }

    @Test
    public void savedStateReloadsOnEveryScreen() {
        AppConfig config = AppConfig.getInstance();
        config.init(RuntimeEnvironment.getApplication());
        // Lamps A and B get addresses 1 and 2 with time 0.
        config.addDevNaddrMac(1, AppRun.A, 0);
        config.addDevNaddrMac(2, AppRun.B, 0);
        config.editGaddrMac("客厅", 1, new ArrayList<>(Arrays.asList(AppRun.A, AppRun.B)));
        config.editSaddrMac(2, new ArrayList<>(Arrays.asList(AppRun.A)));
        config.addTimer(AppRun.A, new TimerBean(0, 7, 30, true, 1, true));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView devices = main.findViewById(R.id.deviceList);
        // The device list fills asynchronously after start, so the test waits for both rows.
        AppRun.await("devices listed", () -> devices.getAdapter().getCount() == 2);
        // The row reads type 0, address 1, offline and off, as no lamp answers in this run.
        assertEquals("类型:0--地址:1--离线--关", text(AppRun.row(devices, 0), R.id.tv_group_name).getText().toString());

        main.findViewById(R.id.button_MultiSend).performClick();
        GroupActivity groups = AppRun.opened(main, GroupActivity.class);
        assertEquals("客厅", text(AppRun.row(groups.findViewById(R.id.listView_group_list), 0), R.id.tv_group_name).getText().toString());
        groups.findViewById(R.id.btn_add_group).performClick();
        DevSelectActivity newGroup = AppRun.opened(groups, DevSelectActivity.class);
        assertEquals("分组编辑", text(newGroup.getWindow().getDecorView(), R.id.tv_delsel_title).getText().toString());
        // With group 1 already kept, the new group's name field offers 2.
        assertEquals("2", ((EditText) newGroup.findViewById(R.id.text_devsel_name)).getText().toString());

        main.findViewById(R.id.button_scene_list).performClick();
        SceneActivity scenes = AppRun.opened(main, SceneActivity.class);
        scenes.findViewById(R.id.btn_edit_2).performClick();
        DevSelectActivity scene = AppRun.opened(scenes, DevSelectActivity.class);
        assertEquals("场景编辑", text(scene.getWindow().getDecorView(), R.id.tv_delsel_title).getText().toString());
        ImageView selected = AppRun.row(scene.findViewById(R.id.listView_dev_sel), 0).findViewById(R.id.imageView_select);
        // Scene 2 holds lamp A, so row 0 shows the selected icon.
        assertEquals(R.mipmap.selected, shadowOf(selected.getDrawable()).getCreatedFromResId());

        // The main list's first row opens the control screen for address 1.
        AppRun.row(devices, 0).performClick();
        DevColorLampActivity lamp = AppRun.opened(main, DevColorLampActivity.class);
        assertEquals("1", text(lamp.getWindow().getDecorView(), R.id.textNaddr).getText().toString());
        lamp.findViewById(R.id.button_mode).performClick();
        assertNotNull(AppRun.opened(lamp, LampModeActivity.class).findViewById(R.id.btn_mode_14));
        lamp.findViewById(R.id.button_timer).performClick();
        TimerListActivity timers = AppRun.opened(lamp, TimerListActivity.class);
        ListView timerList = timers.findViewById(R.id.listview_timer);
        // The kept 7:30 timer is shown with a two-digit hour as 07:30.
        assertEquals("07:30", ((EditText) AppRun.row(timerList, 0).findViewById(R.id.et_edit_timer)).getText().toString());

        main.findViewById(R.id.button_addDevice).performClick();
        ScanListActivity scan = AppRun.opened(main, ScanListActivity.class);
        // The scan screen's button starts with a count of 0.
        assertEquals("配网--0", ((Button) scan.findViewById(R.id.button_addmesh)).getText().toString());
    }
}
