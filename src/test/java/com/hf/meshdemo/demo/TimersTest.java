/*
 * Opens one lamp's timer list and walks a timer through add, set, action change, disable and
 * delete, checking after each step the simulated lamp's timer slot, AppConfig's kept TimerBean and
 * the shown row.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.proto.TimerBean;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TimerListActivity adds, sets, enables and deletes a lamp's timer. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    @Test
    public void setEnableAndDeleteATimer() {
        AppRun run = AppRun.oneLamp();
        Lamps.Lamp a = run.lamps.get(AppRun.A);
        DevColorLampActivity screen = run.lampScreen(AppRun.A);
        screen.findViewById(R.id.button_timer).performClick();
        TimerListActivity timers = AppRun.opened(screen, TimerListActivity.class);
        // On a lamp with no timers the added row takes index 0.
        timers.findViewById(R.id.btn_add_timer).performClick();
        ListView list = timers.findViewById(R.id.listview_timer);
        View row = AppRun.row(list, 0);
        assertEquals("0", ((TextView) row.findViewById(R.id.tv_edit_timer_idx)).getText().toString());

        ((EditText) row.findViewById(R.id.et_edit_timer)).setText("07:30");
        row.findViewById(R.id.btn_edit_timer_set).performClick();
        // Setting 07:30 sends hour 7, minute 30 and action 1 to slot 0 and ends with the success
        // dialog.
        AppRun.await("set", () -> a.timers[0] != null && a.timers[0].hour == 7 && a.timers[0].min == 30
                && a.timers[0].action == 1 && "设置定时成功!".equals(AppRun.dialog()));
        TimerBean saved = AppConfig.getInstance().getTimersByMac(AppRun.A).get(0);
        assertEquals("Idx:0,true,7:30,1,true", saved.toString());
        assertTrue(a.timers[0].repeat);
        // The row is looked up again, as the list may rebuild its views after a set.
        View shown = AppRun.row(list, 0);
        assertTrue(((Switch) shown.findViewById(R.id.sw_edit_timer_enable)).isChecked());
        assertTrue(((Switch) shown.findViewById(R.id.sw_edit_timer_loop)).isChecked());

        Button act = row.findViewById(R.id.btn_edit_timer_act);
        // The action button changes its label to 恢复, and the next set sends action 2.
        act.performClick();
        assertEquals("恢复", act.getText().toString());
        row.findViewById(R.id.btn_edit_timer_set).performClick();
        AppRun.await("load state", () -> a.timers[0].action == 2);

        Switch enable = row.findViewById(R.id.sw_edit_timer_enable);
        // Checking and then unchecking makes a change even if the switch was already on, so the
        // off reaches both the lamp and the kept record.
        enable.setChecked(true);
        enable.setChecked(false);
        AppRun.await("disabled", () -> !a.timers[0].enabled && !saved.isEndabled());
        assertEquals("Idx:0,false,7:30,2,true", saved.toString());

        row.findViewById(R.id.btn_edit_timer_del).performClick();
        // Deleting clears slot 0, shows the success dialog and empties the list.
        AppRun.await("deleted", () -> a.timers[0] == null && "删除定时成功!".equals(AppRun.dialog())
                && list.getAdapter().getCount() == 0);
    }
}
