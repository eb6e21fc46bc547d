package com.hf.meshdemo.stubs;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.hf.meshdemo.R;
import com.hf.meshdemo.demo.MainActivity;
import com.hf.meshdemo.demo.ScanListActivity;
import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.mesh.proto.DevBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * THE START, not a test: launches MainActivity under Robolectric (the app's Android host) with the
 * lamps of the stand-in (setting lamps), keeps the main looper running for run.seconds, then
 * prints what the main screen shows. With add=true it first opens the add screen and taps its
 * button, as a user would. README: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() {
        new Lamps(System.getProperty("lamps", "AC:CF:23:00:00:02/-50")).start(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 40) * 1000;
        if (Boolean.getBoolean("add")) {
            // as a user: wait for the scan, open the add screen and tap its button
            Lamps.runUntil(8000, () -> false);
            main.findViewById(R.id.button_addDevice).performClick();
            ScanListActivity scan = Robolectric.buildActivity(ScanListActivity.class).setup().get();
            Lamps.runUntil(3000, () -> false);
            Button add = scan.findViewById(R.id.button_addmesh);
            System.out.println("== add screen: " + add.getText() + " ==");
            add.performClick();
            Lamps.runUntil(end - System.currentTimeMillis(), scan::isFinishing);
            System.out.println("== add screen closed: " + scan.isFinishing() + " ==");
        }
        Lamps.runUntil(end - System.currentTimeMillis(), () -> false);
        System.out.println("== unmeshed lamps seen ==");
        for (DevBean dev : AppManager.getInstance().getUnMeshedDevices()) {
            System.out.println(dev.getMac());
        }
        System.out.println("== main screen ==");
        System.out.println(((TextView) main.findViewById(R.id.textView_version)).getText());
        ListView list = main.findViewById(R.id.deviceList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            DevBean dev = (DevBean) list.getAdapter().getItem(i);
            System.out.println(((TextView) row.findViewById(R.id.tv_group_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.textView_description)).getText()
                    + (dev.isConnected() ? "  [connected icon]" : ""));
        }
    }
}
