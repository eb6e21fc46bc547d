/*
 * Drives SceneActivity over two simulated lamps. Scenes 2 to 6 are edited as a whole: lamps are
 * ticked and confirm saves the list to AppConfig and to the lamps, and load restores what the
 * lamps stored. Scene 1 works per lamp: each row click sends an add and shows a dialog, and the
 * row is marked selected only once that lamp answers. The close helper waits for the dialog's
 * positive button so that each step starts with no dialog showing.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.proto.MeshDevManager;
import com.hf.meshdemo.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Scenes 2..6 saved by confirm and loaded; scene 1 edited lamp by lamp on the lamps' answers. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
    /**
     * Returns the resource id the row's select image was created from, to tell selected rows from
     * unselected ones.
     */
    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imageView_select)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the dialog's close button and presses it. */
    static void close() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing before the button is enabled would leave the dialog up, so the test waits for
        // it.
        AppRun.await("close enabled", () -> d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.await("closed", () -> !d.isShowing());
    }

    @Test
    public void saveLoadAndEditScenes() {
        AppRun run = AppRun.twoLamps();
        Lamps.Lamp a = run.lamps.get(AppRun.A), b = run.lamps.get(AppRun.B);
        run.main.findViewById(R.id.button_scene_list).performClick();
        SceneActivity scenes = AppRun.opened(run.main, SceneActivity.class);
        // Both lamps are ticked for scene 2 and confirm saves them.
        scenes.findViewById(R.id.btn_edit_2).performClick();
        DevSelectActivity select = AppRun.opened(scenes, DevSelectActivity.class);
        ListView devices = select.findViewById(R.id.listView_dev_sel);
        AppRun.row(devices, 0).performClick();
        AppRun.row(devices, 1).performClick();
        select.findViewById(R.id.btn_sel_confirm).performClick();
        assertEquals("场景2已保存!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(AppRun.A, AppRun.B), AppConfig.getInstance().getSceneMacList(2));
        AppRun.await("lamps keep scene 2", () -> a.scenes.containsKey(2) && b.scenes.containsKey(2));
        // Back leaves the select screen so that the scene list is in front again.
        AppRun.back(select);

        // Turning every lamp on after saving makes the load visible: scene 2 was stored with both
        // lamps off and must bring that back.
        run.main.findViewById(R.id.button_all_on).performClick();
        AppRun.await("all on", () -> a.state.onoff && b.state.onoff);
        scenes.findViewById(R.id.btn_load_2).performClick();
        assertEquals("场景2已启用!", ShadowToast.getTextOfLatestToast());
        AppRun.await("scene 2 restored", () -> !a.state.onoff && !b.state.onoff);

        // Scene 1 adds a lamp as soon as its row is clicked, without a confirm step.
        scenes.findViewById(R.id.btn_edit_1).performClick();
        select = AppRun.opened(scenes, DevSelectActivity.class);
        devices = select.findViewById(R.id.listView_dev_sel);
        View rowA = AppRun.row(devices, 0);
        rowA.performClick();
        AppRun.await("added", () -> "场景添加完成!".equals(AppRun.dialog()));
        close();
        assertEquals(R.mipmap.selected, icon(rowA));
        assertEquals(Collections.singletonList(AppRun.A), AppConfig.getInstance().getSceneMacList(1));

        // With B silent the dialog stays at the in-progress text, and closing it leaves B unticked
        // and out of scene 1.
        b.off = true; // B has lost power: no answer comes
        AppRun.row(devices, 1).performClick();
        assertEquals("场景添加中...", AppRun.dialog());
        close();
        assertEquals(R.mipmap.unselect, icon(AppRun.row(devices, 1)));
        assertEquals(Collections.singletonList(AppRun.A), AppConfig.getInstance().getSceneMacList(1));

        b.off = false; // B is back; its answer to that add comes after the dialog was closed
        // Sending the add for scene 1 to address 2 again makes B's answer arrive after its dialog
        // was closed; the screen must still show the completion.
        MeshDevManager.getInstance().addScene(1, 2);
        AppRun.await("late answer shown", () -> "场景添加完成!".equals(AppRun.dialog()));
        close();
        View rowB = AppRun.row(devices, 1);
        // A fresh click on B's row now adds it and marks it selected.
        rowB.performClick();
        AppRun.await("added again", () -> "场景添加完成!".equals(AppRun.dialog()));
        close();
        assertEquals(R.mipmap.selected, icon(rowB));
    }
}
