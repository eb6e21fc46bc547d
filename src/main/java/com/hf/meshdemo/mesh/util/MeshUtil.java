/*
 * Stateless helpers used across the mesh code. They cover hex and decimal parsing that falls back
 * to 0, conversion between 6-byte MACs and colon-separated uppercase hex, thread sleep, local-time
 * stamps, a 120-bit node-address bitmap, and random hex identifiers.
 */
package com.hf.meshdemo.mesh.util;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class MeshUtil {
    public static boolean isBlank(String str) {
        if (str == null || str.equals(""))
            return true;
        return false;
    }

    /**
     * Any unparseable input, including null, yields 0, so 0 cannot be told apart from a parse
     * failure.
     */
    public static int strToHex(String str) {
        int ret;
        try {
            ret = Integer.parseInt(str, 16);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    public static int strToInt(String str) {
        int ret;
        try {
            ret = Integer.parseInt(str);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Each byte becomes two uppercase hex digits plus a space, including after the last byte. For
     * example, {0x0A, 0xFF} gives "0A FF ".
     */
    public static String byteToHexstr(byte[] b) {
        String str = "";
        for (int i=0; i<b.length; i++) {
            str += String.format("%02X ", b[i]);
        }
        return str;
    }

    /**
     * Combines the last two MAC octets into one number. For example, "..:12:AB" gives 0x12AB =
     * 4779. Input that does not have six parts returns -1, and an unparseable octet counts as 0.
     */
    public static int macLast2Byte(String mac) {
        int ret;
        String[] splits = mac.split(":");
        if (splits.length == 6) {
            ret = strToHex(splits[4]);
            ret <<= 8;
            ret += strToHex(splits[5]);
            return ret;
        } else {
            return -1;
        }
    }

    public static String byteToMac(byte[] bmac) {
        if (bmac.length != 6)
            return null;
        // An all-zero MAC returns null, and callers rely on that to skip empty entries.
        if ((bmac[0] == 0) && (bmac[1] == 0) && (bmac[2] == 0)
                && (bmac[3] == 0) && (bmac[4] == 0) && (bmac[5] == 0))
            return null;

        String[] splits = new String[6];
        for (int i=0; i<6; i++) {
            splits[i] = String.format("%02X", bmac[i]);
        }
        return (splits[0]+":"+splits[1]+":"+splits[2]+":"+splits[3]+":"+splits[4]+":"+splits[5]);
    }

    /**
     * Returns null unless the string has exactly six colon-separated parts. Bad parts become 0,
     * and values above FF keep only their low byte.
     */
    public static byte[] macToByte(String mac) {
        byte[] bmac = new byte[6];
        String[] splits = mac.split(":");
        int tmp;

        if (splits.length == 6) {
            for (int i=0; i<6; i++) {
                tmp = strToHex(splits[i]);
                bmac[i] = (byte)tmp;
            }
            return bmac;
        } else {
            return null;
        }
    }

    public static void msleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static long getNowMillis() {
        long utcTime = System.currentTimeMillis();
        try {
            Time timeFormat = new Time();
            // Adds the default zone's offset to the UTC time, so the result is local wall-clock
            // time expressed as epoch milliseconds. On an exception it falls back to unshifted
            // UTC.
            timeFormat.set(utcTime + TimeZone.getDefault().getOffset(utcTime));
            return timeFormat.toMillis(true);
        } catch (Exception e) {
            e.printStackTrace();
            return utcTime;
        }
    }

    public static String getTimeMsString() {
        Date date = new Date();
        // HH is the 24-hour clock.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sd.format(date);
    }

    /**
     * Returns 15 bytes holding 120 bits. Address n sets bit (n-1)%8 of byte (n-1)/8; for example,
     * naddr 10 sets 0x02 in byte 1. Null entries and values outside 1..120 are ignored.
     */
    public static byte[] naddrBitmap(List<Integer> naddrList) {
        byte[] b = new byte[15];
        Integer naddr;
        int idx, bit;
        for (int i=0; i<b.length; i++) {
            b[i] = 0;
        }
        if (naddrList == null) {
            return b;
        }
        for (int i=0; i<naddrList.size(); i++) {
            naddr = naddrList.get(i);
            if ((naddr != null) && (naddr > 0) && (naddr <= 120)) {
                idx = (naddr-1) / 8;
                bit = (naddr-1) % 8;
                b[idx] |= (1 << bit);
            }
        }
        return b;
    }

    /**
     * Uses equals, so a null str never matches a non-null element.
     */
    public static boolean isInStrList(List<String> list, String str) {
        if (list == null)
            return false;
        for (int i=0; i<list.size(); i++) {
            if (list.get(i).equals(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 随机生成
     * */
    public static String createUUID(int len){
        String s = UUID.randomUUID().toString();
        //去掉“-”符号
        String s32 = s.substring(0,8) + s.substring(9,13) + s.substring(14,18) + s.substring(19,23) + s.substring(24);
        // A len from 1 to 31 returns the last len characters, for example the final 8 for len 8.
        // Any other len returns all 32.
        if (len <= 0 || len >= 32)
            return s32;
        else
            return s32.substring(32-len, 32);
    }
}
