/*
 * Runs add-all with the only lamp out of the phone's reach. The run must still report finished
 * through the TYPE_BINDING_FINISHED listener.
 */
package com.hf.meshdemo.demo;

import com.hf.meshdemo.mesh.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Add-all with no lamp in the phone's reach: the add run ends and says so. */
@RunWith(RobolectricTestRunner.class)
public class AddNoLampTest {
    @Test
    public void runEndsWithNoLampInReach() {
        new AppRun(AppRun.A + "/-127");
        // A one-element array, so the anonymous listener can write to it.
        boolean[] ended = {false};
        MeshDevHelper.getInstance().registListener(MeshDevHelper.TYPE_BINDING_FINISHED, new MeshDevHelper.MeshDevListener() {
            @Override
            public void bindingOK(String mac, boolean finished) {
                // OR keeps the flag set once any call reports finished, even if a later call
                // passes false.
                ended[0] |= finished;
            }
        });
        AppManager.getInstance().doAddAllDeviceToMesh();
        AppRun.await("run ended", () -> ended[0]);
    }
}
