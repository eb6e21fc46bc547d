/*
 * Starts MainActivity without AppRun, with A saved at address 1. Six clicks on the version line
 * must show factory id 250 and save it. The same clicks clear the saved device list and save a new
 * mesh id and key. A long press must then show and save 200.
 */
package com.hf.meshdemo.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Six quick clicks on the version line raise the factory id by 50, a long press sets 200. */
@RunWith(RobolectricTestRunner.class)
public class FactoryIdTest {
    @Test
    public void clicksAndLongPressSetFactoryIdAndClearSavedData() {
        AppConfig config = AppConfig.getInstance();
        config.init(RuntimeEnvironment.getApplication());
        config.addDevNaddrMac(1, AppRun.A, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView version = main.findViewById(R.id.textView_version);
        // Recorded before the clicks, to prove that they replace the mesh id.
        int meshId = config.mMeshId;
        for (int i = 0; i < 6; i++) version.performClick();
        assertTrue(version.getText().toString(), version.getText().toString().startsWith("ver:1.0,FId:250,"));
        assertEquals(250, (int) SharedPreferencesUtil.queryIntValue("FACTORYID"));
        // A null device list means the saved device list was cleared.
        assertNull(SharedPreferencesUtil.queryValue("DevSaveList"));
        assertNotEquals(meshId, config.mMeshId);
        assertEquals(config.mMeshId, (int) SharedPreferencesUtil.queryIntValue("MESHID"));
        // The new id and key are both saved, under the keys AppRun also writes.
        assertEquals(config.mMeshKey, (int) SharedPreferencesUtil.queryIntValue("MESHKEY"));

        // A long press sets 200 directly, whatever the current value is.
        version.performLongClick();
        assertTrue(version.getText().toString().startsWith("ver:1.0,FId:200,"));
        assertEquals(200, (int) SharedPreferencesUtil.queryIntValue("FACTORYID"));
    }
}
