/*
 * Checks that auto-connect picks the strongest lamp whose connect check passes. C at -40 claims
 * mesh 1A2B but holds key 7777, so AppRun does not save it and the link through C is refused. The
 * app then settles on B at -50 over A at -60, after at least two link attempts. The main list
 * shows A and B online with dev type 10. Only B's row uses the linked icon, and each row shows
 * that lamp's own address.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hf.meshdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Auto-connect to the strongest lamp whose connect check passes. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void linksStrongestLampOfThisKeyAndListsDevices() {
        // C claims this mesh id but holds another key: strongest, tried first, refused
        AppRun run = new AppRun(AppRun.meshed(AppRun.A, -60, 1) + "," + AppRun.meshed(AppRun.B, -50, 2)
                + "," + AppRun.C + "/-40/1A2B/7777/3").connected(AppRun.B);
        // At least one attempt on C, then the one on B.
        assertTrue(run.lamps.links >= 2);
        ListView list = run.main.findViewById(R.id.deviceList);
        AppRun.await("device list fetched", () -> list.getAdapter().getCount() == 2
                && run.main.mMeshedDevBeans.stream().allMatch(d -> d.isOnline() && d.getDevType() == 10));
        for (int i = 0; i < 2; i++) {
            View row = AppRun.row(list, i);
            String mac = ((TextView) row.findViewById(R.id.textView_description)).getText().toString();
            String text = ((TextView) row.findViewById(R.id.tv_group_name)).getText().toString();
            boolean linked = mac.endsWith(AppRun.B);
            // The address in the row text is 2 for the linked lamp B and 1 for A.
            assertEquals(text, "类型:10--地址:" + (linked ? 2 : 1) + "--在线--关", text);
            int icon = shadowOf(((ImageView) row.findViewById(R.id.imageView_group)).getDrawable()).getCreatedFromResId();
            assertEquals(linked ? R.mipmap.light_connect : R.mipmap.light_normal, icon);
        }
    }
}
