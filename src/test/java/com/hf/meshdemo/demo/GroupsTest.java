/*
 * Walks the group flow through the real screens over two simulated lamps. The main screen's
 * multi-send button opens GroupActivity, its add button opens DevSelectActivity, both lamps are
 * ticked and named there, and confirm saves group 1 into AppConfig. Reopening the list shows the
 * saved name, and its control button opens DevColorLampActivity, whose on switch must reach both
 * lamps. Editing that group and unticking both lamps leaves an empty selection, which confirm
 * treats as deleting the group.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** A group is made in DevSelectActivity, controlled as one, and deleted by an empty selection. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    @Test
    public void makeControlAndDeleteAGroup() {
        AppRun run = AppRun.twoLamps();
        run.main.findViewById(R.id.button_MultiSend).performClick();
        GroupActivity groups = AppRun.opened(run.main, GroupActivity.class);
        groups.findViewById(R.id.btn_add_group).performClick();
        DevSelectActivity select = AppRun.opened(groups, DevSelectActivity.class);
        ListView devices = select.findViewById(R.id.listView_dev_sel);
        // Rows 0 and 1 hold lamps A and B in that order, as the saved macList asserted below
        // shows.
        AppRun.row(devices, 0).performClick();
        AppRun.row(devices, 1).performClick();
        ((EditText) select.findViewById(R.id.text_devsel_name)).setText("客厅");
        select.findViewById(R.id.btn_sel_confirm).performClick();
        assertEquals("分组1已保存!", ShadowToast.getTextOfLatestToast());
        AppConfig.GroupSave saved = AppConfig.getInstance().getGroupSaveList().get(0);
        assertEquals("客厅", saved.gName);
        assertEquals(Arrays.asList(AppRun.A, AppRun.B), saved.macList);

        // The multi-send button is pressed again so that a freshly opened GroupActivity lists the
        // group just saved.
        run.main.findViewById(R.id.button_MultiSend).performClick();
        groups = AppRun.opened(run.main, GroupActivity.class);
        View row = AppRun.row(groups.findViewById(R.id.listView_group_list), 0);
        assertEquals("客厅", ((TextView) row.findViewById(R.id.tv_group_name)).getText().toString());
        row.findViewById(R.id.btn_group_ctrl).performClick();
        DevColorLampActivity control = AppRun.opened(groups, DevColorLampActivity.class);
        ((Switch) control.findViewById(R.id.switchOnoff)).setChecked(true);
        Lamps.Lamp a = run.lamps.get(AppRun.A), b = run.lamps.get(AppRun.B);
        // The command reaches the lamps asynchronously, so the test waits on each lamp's own state
        // rather than asserting at once.
        AppRun.await("group on", () -> a.state.onoff && b.state.onoff);

        row.findViewById(R.id.btn_group_edit).performClick();
        select = AppRun.opened(groups, DevSelectActivity.class);
        devices = select.findViewById(R.id.listView_dev_sel);
        // Clicking an already selected row unticks it, so after these two clicks nothing is
        // selected.
        AppRun.row(devices, 0).performClick();
        AppRun.row(devices, 1).performClick();
        select.findViewById(R.id.btn_sel_confirm).performClick();
        assertEquals("分组1已删除!", ShadowToast.getTextOfLatestToast());
        assertTrue(AppConfig.getInstance().getGroupSaveList().isEmpty());
    }
}
