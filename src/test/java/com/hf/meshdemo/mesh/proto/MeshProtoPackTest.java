/*
 * Pins the exact bytes MeshProtoPack builds for each command by comparing MeshUtil's
 * space-separated upper-case hex against a literal. Multi-byte values go low byte first: level
 * 0x1234 reads 34 12, and colour temperature 3000 (0x0BB8) reads B8 0B.
 */
package com.hf.meshdemo.mesh.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hf.meshdemo.mesh.util.MeshUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The frames the app writes, byte by byte. */
@RunWith(RobolectricTestRunner.class)
public class MeshProtoPackTest {
    static final String MAC = "AC:CF:23:00:00:02";

    static String hex(byte[] b) {
        // trim drops any whitespace at either end of the hex form, so the literals compare
        // exactly.
        return MeshUtil.byteToHexstr(b).trim();
    }

    @Test
    public void addressedFramesCarryTypeAddressAndCommand() {
        // These frames read: 00, the boolean as 00 or 01, the address, the command, then its
        // value; restore scene has 02 in second place and no value.
        assertEquals("00 00 05 01 01", hex(MeshProtoPack.cmdLampOnoff(false, 5, 1)));
        assertEquals("00 01 03 02 34 12", hex(MeshProtoPack.cmdLampLevel(true, 3, 0x1234)));
        assertEquals("00 00 01 03 B8 0B", hex(MeshProtoPack.cmdLampColorTemp(false, 1, 3000)));
        assertEquals("00 02 04 08", hex(MeshProtoPack.cmdRestoreScene(4)));
        assertEquals("00 00 03 0A 04 00", hex(MeshProtoPack.cmdDelScene(4, 3)));
    }

    @Test
    public void multiFramesCarryTheAddressBitmap() {
        // After the leading 01 come 15 bitmap bytes in which address n sets bit n-1: 1 and 9 give
        // 01 01 and 120 gives 80 in the last byte. Command 01 and value 02 follow, then zeros up
        // to 20 bytes.
        assertEquals("01 01 01 00 00 00 00 00 00 00 00 00 00 00 00 80 01 02 00 00",
                hex(MeshProtoPack.cmdMultiLampOnoff(Arrays.asList(1, 9, 120), 2)));
    }

    @Test
    public void colourPacksTwelveBitsOfRedAndGreen() {
        // Red 0x3AB and green 0x5CD pack into three bytes: AB (red low), CD (green low), then 53
        // with green's high nibble 5 over red's high nibble 3.
        assertEquals("00 00 01 04 AB CD 53", hex(MeshProtoPack.cmdLampColor(false, 1, 0x3AB, 0x5CD)));
        assertEquals("00 01 02 0B AB CD 53 00 00", hex(MeshProtoPack.cmdLampModeDiyColor(true, 2, 0x3AB, 0x5CD)));
    }

    @Test
    public void timerFramesCarryIndexCtrlTimeActionAndRepeat() {
        // Address 02, command 10, then index 03, ctrl 01, 07:30 (1E = 30), action 02 and repeat
        // 01.
        assertEquals("00 00 02 10 03 01 07 1E 02 01", hex(MeshProtoPack.cmdLampSetTimer(false, 2, 3, 1, 7, 30, 2, true)));
        assertEquals("00 00 02 11 03", hex(MeshProtoPack.cmdLampGetTimer(2, 3)));
        // Sync time goes to address FF: the seconds 0x01020304 low byte first, then 0x0506.
        assertEquals("00 00 FF 12 04 03 02 01 06 05", hex(MeshProtoPack.cmdLampSyncTime(0x01020304L, 0x0506)));
    }

    /**
     * XOR trace: 04^AA=AE, 03^55=56, 02^AC=AE, 01^CF=CE, 06^23=25, 05^00=05, 00^00=00 and
     * 00^02=02, all after the 07 0A header.
     */
    @Test
    public void connectCheckXorsTimeWithKeyAndMac() {
        // time 04 03 02 01 06 05 00 00 against key AA 55 and mac AC CF 23 00 00 02
        assertEquals("07 0A AE 56 AE CE 25 05 00 02", hex(MeshProtoPack.cmdConnectCheck(0x55AA, MAC, 0x01020304L, 0x0506)));
    }

    @Test
    public void addAndDeleteFramesCarryMacKeyAndSeconds() {
        // The frame holds mesh id 2B 1A, address 07, the MAC and key AA 55. 1700000000123 ms
        // becomes 1700000000 s = 0x6553F100, written as 00 F1 53 65; the delete frame's 999 ms
        // shows the milliseconds are dropped.
        assertEquals("07 03 2B 1A 07 AC CF 23 00 00 02 AA 55 00 F1 53 65",
                hex(MeshProtoPack.cmdAddDevice(MAC, 0x1A2B, 0x55AA, 1700000000123L, 7)));
        assertEquals("07 06 07 AC CF 23 00 00 02 00 F1 53 65", hex(MeshProtoPack.cmdDelDevice(MAC, 1700000000999L, 7)));
        // A MAC with only two parts gives null instead of a frame.
        assertNull(MeshProtoPack.cmdAddDevice("AC:CF", 1, 1, 0, 1));
        assertEquals("07 01 01 10", hex(MeshProtoPack.cmdSearch()));
    }
}
