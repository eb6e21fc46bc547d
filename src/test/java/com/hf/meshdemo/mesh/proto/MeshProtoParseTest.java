/*
 * Feeds hand-built answer frames to MeshProtoParse and records each callback as one string in
 * calls. Each test then compares the whole ordered list at once, so missing, extra or reordered
 * callbacks all fail. The frame helper pads the given bytes with zeros to the stated length, which
 * lets tests vary frame length separately from content. The device-list test initialises AppConfig
 * and MeshDevManager first and afterwards checks the address AppConfig holds for a parsed MAC.
 */
package com.hf.meshdemo.mesh.proto;

import static org.junit.Assert.assertEquals;

import com.hf.meshdemo.mesh.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the app reads from each answer a lamp sends, and what it passes over. */
@RunWith(RobolectricTestRunner.class)
public class MeshProtoParseTest {
    final List<String> calls = new ArrayList<>();

    final MeshProtoParse.MeshProtoParseCB record = new MeshProtoParse.MeshProtoParseCB() {
        public void addrCtrlRsp(int cmdType, int saddr, boolean state, Object result) {
            calls.add("ctrl " + cmdType + " " + saddr + " " + state + " " + result);
        }
        public void connectCheckRsp(String mac, long sec, int msec) {
            calls.add("check " + mac + " " + sec + " " + msec);
        }
        public void delDeviceRsp(String mac, long atime) {
            calls.add("del " + mac + " " + atime);
        }
        // A list call becomes "list <total>" followed by mac#address, online or offline, and on or
        // off for each lamp.
        public void getDeviceListRsp(int totalDev, List<DevBean> devList) {
            StringBuilder s = new StringBuilder("list " + totalDev);
            for (DevBean d : devList) s.append(" ").append(d.getMac()).append("#").append(d.getNaddr())
                    .append(d.isOnline() ? " online" : " offline").append(d.isOnoff() ? " on" : " off");
            calls.add(s.toString());
        }
        public void devicePoweronReg(String mac, int dType, int naddr, long atime) {
            calls.add("reg " + mac + " " + dType + " " + naddr + " " + atime);
        }
        public void macQueryRsp(String mac, int dType, int naddr, long atime) {
            calls.add("query " + mac);
        }
        public void searchDeviceRsp(String mac, int dType) {
            calls.add("search " + mac + " " + dType);
        }
    };

    static byte[] frame(int length, int... bytes) {
        byte[] b = new byte[length];
        for (int i = 0; i < bytes.length; i++) b[i] = (byte) bytes[i];
        return b;
    }

    void parse(byte[] b) {
        new MeshProtoParse(b).parse(record);
    }

    @Test
    public void managementAnswersGiveTheirFields() {
        // Search answers differ only in their third byte (01 and 02), and the expected list holds
        // a single search entry, so only the 01 frame gives a callback.
        parse(frame(20, 7, 2, 0x01, 0x10, 0, 0xAC, 0xCF, 0x23, 0, 0, 2, 0x0A));
        parse(frame(20, 7, 2, 0x02, 0x10, 0, 0xAC, 0xCF, 0x23, 0, 0, 2, 0x0A));
        // Register answer: address 3, the MAC, type 0x0A, then 10 00 00 00 read low byte first as
        // 16.
        parse(frame(20, 7, 4, 3, 0xAC, 0xCF, 0x23, 0, 0, 2, 0x0A, 0x10, 0, 0, 0));
        // Delete answer: the time 20 00 00 00 reads as 32.
        parse(frame(20, 7, 7, 3, 0xAC, 0xCF, 0x23, 0, 0, 2, 0x20, 0, 0, 0));
        // 04 03 02 01 read low byte first give 0x01020304 = 16909060, and 06 05 give 0x0506 =
        // 1286. The 14-byte copy gives the same callback, so this answer need not be 20 bytes.
        parse(frame(20, 7, 0x0B, 0xAC, 0xCF, 0x23, 0, 0, 2, 0x04, 0x03, 0x02, 0x01, 0x06, 0x05));
        parse(frame(14, 7, 0x0B, 0xAC, 0xCF, 0x23, 0, 0, 2, 0x04, 0x03, 0x02, 0x01, 0x06, 0x05));
        assertEquals("[search AC:CF:23:00:00:02 10, reg AC:CF:23:00:00:02 10 3 16, del AC:CF:23:00:00:02 32,"
                + " check AC:CF:23:00:00:02 16909060 1286, check AC:CF:23:00:00:02 16909060 1286]", calls.toString());
    }

    @Test
    public void shortFramesGiveNoCallback() {
        // None of these frames may give a callback, and the empty array must not throw.
        parse(frame(9, 7, 4, 3, 0xAC, 0xCF, 0x23, 0, 0, 2));
        parse(frame(7, 7, 0x0B, 0xAC, 0xCF, 0x23, 0, 0));
        parse(frame(4, 0, 0, 1, 0x81));
        parse(frame(8, 0, 0, 1, 0x91, 0, 7, 30, 1));
        parse(frame(5, 0, 0, 1, 0x01, 1));
        parse(new byte[0]);
        assertEquals("[]", calls.toString());
    }

    @Test
    public void deviceListSkipsEmptySlotsAndReadsState() {
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        MeshDevManager.init(RuntimeEnvironment.getApplication());
        // A 25-byte frame: the slot with address 5 and an all-zero MAC gives no entry. The slot
        // starting at the thirteenth byte (address 4, state 3, MAC ending 04) does, with state 3
        // read as online and on.
        parse(frame(25, 7, 0x11, 2, 5, 3, 0, 0, 0, 0, 0, 0, 0x0A,
                4, 3, 0xAC, 0xCF, 0x23, 0, 0, 4, 0x0A, 0x10, 0, 0, 0));
        // State 1 reads as offline and off; each frame gives its own callback carrying the total
        // of 2.
        parse(frame(20, 7, 0x11, 2, 6, 1, 0xAC, 0xCF, 0x23, 0, 0, 6, 0x0A, 0x10, 0, 0, 0));
        assertEquals("[list 2 AC:CF:23:00:00:04#4 online on, list 2 AC:CF:23:00:00:06#6 offline off]", calls.toString());
        // After parsing, AppConfig holds address 4 for the listed MAC.
        assertEquals(4, AppConfig.getInstance().getDevNaddrByMac("AC:CF:23:00:00:04"));
    }

    @Test
    public void timerAnswerFlagsByteGivesRepeatAndEnabled() {
        // 0x91 without its 0x80 bit is command 17. Flags 0 give false in both boolean places, 1
        // gives true in both, and 2 gives false then true; index 4 gives no callback at all.
        parse(frame(9, 0, 0, 1, 0x91, 0, 7, 30, 1, 0));
        parse(frame(9, 0, 0, 1, 0x91, 1, 7, 30, 1, 1));
        parse(frame(9, 0, 0, 1, 0x91, 2, 7, 30, 2, 2));
        parse(frame(9, 0, 0, 1, 0x91, 4, 7, 30, 2, 2));
        // 0x90 is command 16, and its result byte 0 reads as state false with a null result.
        parse(frame(5, 0, 0, 1, 0x90, 0));
        assertEquals("[ctrl 17 1 true Idx:0,false,7:30,1,false, ctrl 17 1 true Idx:1,true,7:30,1,true,"
                + " ctrl 17 1 true Idx:2,false,7:30,2,true, ctrl 16 1 false null]", calls.toString());
    }
}
