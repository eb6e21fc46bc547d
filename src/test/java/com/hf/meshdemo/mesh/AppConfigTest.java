/*
 * Unit checks of AppConfig after a fresh init: which node address a device gets, how adds and
 * deletes with action times override each other, how deleting a device prunes groups and scenes,
 * which kept records survive loading, and how timers are kept per device.
 */
package com.hf.meshdemo.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hf.meshdemo.mesh.proto.MeshDevManager;
import com.hf.meshdemo.mesh.proto.TimerBean;
import com.hf.meshdemo.mesh.util.MeshUtil;
import com.hf.meshdemo.mesh.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Address allocation, add/delete conflicts, and what AppConfig keeps and loads. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    static final String A = "AC:CF:23:00:00:02", B = "AC:CF:23:00:00:03", C = "AC:CF:23:00:00:04";
    AppConfig config = AppConfig.getInstance();

    @Before
    public void start() {
        config.init(RuntimeEnvironment.getApplication());
        MeshDevManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds distinct device addresses whose last byte is i in two hex digits, for example 10
     * gives AC:CF:23:00:01:0A.
     */
    static String mac(int i) {
        return String.format("AC:CF:23:00:01:%02X", i);
    }

    @Test
    public void addressIsSavedReservedOrLowestFree() {
        // A already holds address 1 and gets it back; B gets the lowest free address 2 and keeps
        // it when asked twice, and C then gets 3.
        config.addDevNaddrMac(1, A, 100);
        assertEquals(1, config.getNotusedNaddr(A));
        assertEquals(2, config.getNotusedNaddr(B));
        assertEquals(2, config.getNotusedNaddr(B));
        assertEquals(3, config.getNotusedNaddr(C));
    }

    @Test
    public void fullMeshReusesEarliestDeletedOrGivesMinusOne() {
        // With addresses 1 to 120 all taken, a new device gets -1.
        for (int i = 1; i <= 120; i++) config.addDevNaddrMac(i, mac(i), 100);
        assertEquals(-1, config.getNotusedNaddr(mac(130)));
        // Address 5 was deleted at time 300 and 9 at time 200, so the earlier deletion, 9, is
        // reused.
        config.delDevNaddr(5, 300);
        config.delDevNaddr(9, 200);
        assertEquals(9, config.getNotusedNaddr(mac(131)));
    }

    @Test
    public void newerSideWinsAddDeleteConflicts() {
        // A delete at 50, older than the add at 100, is ignored and a delete at 200 wins; then an
        // add at 150 loses to it while one at 250 restores the device.
        assertTrue(config.addDevNaddrMac(3, A, 100));
        config.delDevNaddr(3, 50);
        assertFalse(config.isDeviceDeleted(A));
        config.delDevNaddr(3, 200);
        assertTrue(config.isDeviceDeleted(A));
        assertFalse(config.addDevNaddrMac(3, A, 150));
        assertTrue(config.addDevNaddrMac(3, A, 250));
        assertFalse(config.isDeviceDeleted(A));
    }

    @Test
    public void deletedDeviceLeavesGroupsAndScenes() {
        config.addDevNaddrMac(1, A, 100);
        config.editGaddrMac("g1", 1, new ArrayList<>(Arrays.asList(A, B)));
        config.editGaddrMac("g2", 2, new ArrayList<>(Collections.singletonList(A)));
        config.editSaddrMac(2, new ArrayList<>(Collections.singletonList(A)));
        // Deleting A empties g2, which is dropped, leaves B in g1, and empties and drops scene 2.
        config.delDevNaddr(1, 200);
        assertEquals(Collections.singletonList(B), config.getGroupMacList(1));
        assertEquals(1, config.getGroupSaveList().size());
        assertTrue(config.getSceneSaveList().isEmpty());
    }

    @Test
    public void loadingDropsRecordsDeletedOverThreeDaysAgo() {
        // Times are in seconds: A deleted four days ago is dropped, B deleted one day ago stays,
        // and C, not deleted, stays although nine days old.
        long now = MeshUtil.getNowMillis() / 1000;
        SharedPreferencesUtil.keepShared("DevSaveList", "[{mac:'" + A + "',naddr:1,actTime:" + (now - 4 * 86400) + ",del:true},"
                + "{mac:'" + B + "',naddr:2,actTime:" + (now - 86400) + ",del:true},"
                + "{mac:'" + C + "',naddr:3,actTime:" + (now - 9 * 86400) + ",del:false}]");
        config.init(RuntimeEnvironment.getApplication());
        List<String> loaded = new ArrayList<>();
        for (AppConfig.DevSave ds : config.getDevSaveList()) loaded.add(ds.mac);
        assertEquals(Arrays.asList(B, C), loaded);
    }

    @Test
    public void timersAreKeptOnePerIndexZeroToThree() {
        config.addDevNaddrMac(1, A, 100);
        // A second timer with index 1 replaces the first in place, index 4 is out of range and
        // ignored, and index 0 is appended.
        config.addTimer(A, new TimerBean(1, 7, 30, true, 1, true));
        config.addTimer(A, new TimerBean(1, 8, 15, false, 0, true));
        config.addTimer(A, new TimerBean(4, 9, 0, false, 0, true));
        config.addTimer(A, new TimerBean(0, 6, 0, false, 2, false));
        assertEquals("[Idx:1,true,8:15,0,false, Idx:0,false,6:0,2,false]", config.getTimersByMac(A).toString());
        config.delTimer(A, 1);
        assertEquals("[Idx:0,false,6:0,2,false]", config.getTimersByMac(A).toString());
    }
}
