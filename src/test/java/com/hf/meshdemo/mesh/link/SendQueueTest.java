/*
 * Checks, through Robolectric's log shadow, that BleLinker, once marked connected, sends the last
 * of three quickly queued commands and never the middle one.
 */
package com.hf.meshdemo.mesh.link;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Queued sends keep one slot: a command not yet sent gives way to a newer one. */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {
    @Test
    public void onlyTheNewestWaitingCommandIsSent() throws InterruptedException {
        BleLinker linker = BleLinker.getInstance(RuntimeEnvironment.getApplication());
        linker.setBleConnected(2);
        linker.doSend(new byte[] {1}, 0);
        linker.doSend(new byte[] {2}, 0);
        linker.doSend(new byte[] {3}, 0);
        // Waits 2.5 s of real time before reading the log, so sends made after doSend has returned
        // are counted too.
        Thread.sleep(2500);
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MESH::BleLinker")) {
            // Each send logs "2-BLE Send:" and then the frame in hex; substring(11) cuts that
            // 11-character prefix, so frame {3} reads 03.
            if (item.msg.startsWith("2-BLE Send:")) sent.add(item.msg.substring(11).trim());
        }
        assertEquals("03", sent.get(sent.size() - 1));
        // 01 is not checked either way; only 02, overtaken while it waited, must be absent.
        assertEquals(-1, sent.indexOf("02"));
    }
}
