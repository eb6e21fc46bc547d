/*
 * Checks MeshUtil's 15-byte address bitmap, its conversions between MAC strings and bytes, and the
 * number made from a MAC's last two bytes, including the inputs each one refuses.
 */
package com.hf.meshdemo.mesh.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

/** Address bitmaps and MAC conversions that every frame rests on. */
public class MeshUtilTest {
    @Test
    public void bitmapSetsBitOfEachAddressInRangeOnly() {
        byte[] b = MeshUtil.naddrBitmap(Arrays.asList(0, 1, 8, 9, 120, 121, -3, null));
        // Address n sets bit n-1: 1 and 8 give 81 in byte 0, 9 gives 01 in byte 1 and 120 gives 80
        // in byte 14; 0, 121, -3 and null set nothing.
        assertEquals("81 01 00 00 00 00 00 00 00 00 00 00 00 00 80", MeshUtil.byteToHexstr(b).trim());
        // A null list gives 15 zero bytes.
        assertArrayEquals(new byte[15], MeshUtil.naddrBitmap(null));
    }

    @Test
    public void macConvertsBothWaysAndRefusesBadForms() {
        byte[] b = MeshUtil.macToByte("ac:CF:23:00:00:02");
        assertArrayEquals(new byte[] {(byte) 0xAC, (byte) 0xCF, 0x23, 0, 0, 2}, b);
        assertEquals("AC:CF:23:00:00:02", MeshUtil.byteToMac(b));
        assertNull(MeshUtil.macToByte("AC:CF:23:00:00"));
        // An all-zero 6-byte MAC gives null, just as a 5-byte array does.
        assertNull(MeshUtil.byteToMac(new byte[6]));
        assertNull(MeshUtil.byteToMac(new byte[5]));
    }

    @Test
    public void last2BytesOfMacAsOneNumber() {
        assertEquals(0x1234, MeshUtil.macLast2Byte("AA:BB:CC:DD:12:34"));
        // A MAC with too few parts gives -1.
        assertEquals(-1, MeshUtil.macLast2Byte("AA:BB:CC"));
    }
}
