/*
 * Decodes one received mesh frame and reports what it finds through MeshProtoParseCB callbacks.
 * The constructor stores the frame, and parse() then dispatches on its first byte to either the
 * management-response decoder or the address-control decoder. Multi-byte fields are read
 * little-endian by the convt helpers, and MACs are copied out six bytes at a time. Decoding a
 * device list also reads RSSI from MeshDevManager and updates node-address records in AppConfig
 * before the callback fires.
 */
package com.hf.meshdemo.mesh.proto;

import android.util.Log;

import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.util.MeshUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  数据按字节流解析，高位补齐实现小端对齐问题
 */

public class MeshProtoParse {
    private static final String TAG = "MESH::"+MeshProtoParse.class.getSimpleName();
    private byte[] dataRecv, dataSend;

    public MeshProtoParse(byte[] recv) {
        dataRecv = recv;
    }

    /**
     * Returns a fresh copy of the six bytes starting at start, or null when fewer than six remain.
     * For example, with a 10-byte array, start 4 copies bytes 4..9, while start 5 returns null.
     */
    @Nullable
    private byte[] copybMac(@NotNull byte[] b, int start) {
        byte[] bmac;
        if ((start+6) <= b.length) {
            bmac = new byte[6];
            System.arraycopy(b, start, bmac, 0, 6);
            return bmac;
        } else {
            return null;
        }
    }

    /**
     * Reads four bytes little-endian as an unsigned 32-bit value in a long. Each shifted byte is
     * masked so that a negative byte cannot sign-extend into higher bits. For example, 01 02 03 80
     * gives 0x80030201 = 2147680769. A short buffer returns -1, which no valid result can equal.
     */
    @Contract(pure = true)
    private long convt4Byte(@NotNull byte[] b, int start) {
        long ret;
        if (b.length >= (start + 4)) {
            ret = ((b[start] & 0xFF) | ((b[start + 1] << 8) & 0xFF00) |
                    ((b[start + 2] << 16) & 0xFF0000) | ((b[start + 3] << 24) & 0xFF000000L));
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Reads two bytes little-endian as an unsigned value. For example, 34 12 gives 0x1234 = 4660.
     * If fewer than two bytes remain, it returns -1.
     */
    @Contract(pure = true)
    private int convt2Byte(@NotNull byte[] b, int start) {
        int ret;
        if (b.length >= (start + 2)) {
            ret = ((b[start] & 0xFF) | ((b[start + 1] << 8) & 0xFF00));
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Byte 0 is the frame flag and byte 1 is the command code, so field offsets below are written
     * relative to idx = 1.
     */
    private void parseMeshManage(@NotNull byte[] b, MeshProtoParseCB cb) {
        int cmdType, seqid, naddr, total, num, state, dType, idx=1;
        long atime, sec;
        int msec;
        byte[] bmac;
        String mac;
        if (b.length <= idx) {
            return;
        }
        cmdType = (b[idx]&0xFF);
        switch (cmdType) {
            case MeshProto.MAN_CMD_CODE_SEARCH_RSP:
                //2B seqid+1B saddr+6B mac+1B dtype
                if (b.length <= idx+2) {
                    break;
                }
                // Little-endian seqid from bytes 2..3. Only MeshProto.factoryId is reported.
                seqid = (b[idx+1]&0xFF) | ( (b[idx+2]<<8)&0xFF00 );
                if (seqid == MeshProto.factoryId) {
                    // The MAC is taken from bytes 5..10 and the device type from byte 11. Byte 4
                    // is not read.
                    bmac = copybMac(b, idx+4);
                    if (bmac != null && b.length > idx+10) {
                        mac = MeshUtil.byteToMac(bmac);
                        dType = b[idx+10]&0xFF;
                        cb.searchDeviceRsp(mac, dType);
                    }
                }
                break;
            case MeshProto.MAN_CMD_CODE_GET_DEVLIST_RSP:
                if (b.length <= idx+1) {
                    break;
                }
                // Byte 2 holds the device total reported by the peer. Entries start at byte 3 and
                // are 9 bytes each: naddr, state byte, 6-byte MAC, dType. For example, a 30-byte
                // frame yields (30-3)/9 = 3 entries.
                total = (b[idx+1]&0xFF);
                num = (b.length-3) / 9;
                idx += 2;
                Log.i(TAG, "parseMeshManage:total="+total+",num="+num);
                List<DevBean> devList = new ArrayList<>();
                for (int i=0; i<num; i++) {
                    naddr = (b[idx]&0xFF);
                    // atime is read from the four bytes that follow this 9-byte entry. If those
                    // bytes run past the end of the buffer, atime is -1.
                    bmac = copybMac(b, idx+2);
                    // Only the low two bits are kept, so state is always 0..3.
                    state = b[idx+1]&0x03;
                    Log.i(TAG, "parseMeshManage:naddr="+naddr+",state="+state);
                    if ((bmac == null) || state < 0 || state > 3) {
                        // Every skipped entry still advances idx by 9 so that later entries stay
                        // aligned.
                        idx += 9;
                        continue;
                    }
                    mac = MeshUtil.byteToMac(bmac);
                    // byteToMac returns null for an all-zero MAC, so empty slots are dropped here.
                    if (mac == null) {
                        idx += 9;
                        continue;
                    }
                    if (mac.equals("")) {
                        idx += 9;
                        continue;
                    }
                    Log.i(TAG, "parseMeshManage:mac="+mac);
                    dType = b[idx+8]&0xFF;
                    Log.i(TAG, "parseMeshManage_1:mac="+mac);
                    atime = convt4Byte(b, idx+9);
                    Log.i(TAG, "GetDevList:mac="+mac+",atime="+String.format("%d", atime));
                    MeshDevManager mm = MeshDevManager.getInstance();
                    DevBean tmp = mm.findMeshedDevByMac(mac);
                    if (tmp == null)
                        tmp = mm.findUnmeshedDevByMac(mac);
                    // RSSI comes from an existing meshed or unmeshed entry; RSSI_NOTUSED marks a
                    // device with no known entry.
                    DevBean dev = new DevBean(mac, dType, tmp==null?DevBean.RSSI_NOTUSED:tmp.getRssi());
                    dev.setNaddr(naddr);
                    if (state == 0) {
                        //被删除表明自己已经拥有这个dev，所以此处需要确保自己列表已经有了，才向上层通知删除
                        AppConfig.getInstance().delDevNaddr(naddr, atime);
                        DevBean devDel = mm.findMeshedDevByMac(mac);
                        if (devDel != null) {
                            cb.delDeviceRsp(mac, atime);
                        }
                    } else if (state == 1) {    //state=1,不拥有dev，但是mesh内还存在该dev
                        //新发现的，不曾拥有的dev
                        Log.i(TAG, "GetDevList_1:mac="+mac+",atime="+String.format("%d", atime));
                        boolean added = AppConfig.getInstance().addDevNaddrMac(naddr, mac, atime);
                        dev.setOnline(false);
                        // The device is reported only when AppConfig accepted a new naddr-to-MAC
                        // record.
                        if (added) {
                            devList.add(dev);
                        }
                    } else {    //state=2:已拥有的设备，当前断电
                        //state=3:已拥有的设备，当前上电
                        Log.i(TAG, "GetDevList_2:mac="+mac+",atime="+String.format("%d", atime));
                        boolean added = AppConfig.getInstance().addDevNaddrMac(naddr, mac, atime);
                        dev.setOnline(true);
                        if (state == 2) {
                            dev.setOnoff(false);
                        } else if (state == 3) {
                            dev.setOnoff(true);
                        }
                        if (added) {
                            devList.add(dev);
                        }
                    }
                    idx += 9;
                }
                // The callback fires even when every entry was skipped, in which case it receives
                // an empty list and the peer's total.
                cb.getDeviceListRsp(total, devList);
                break;
            case MeshProto.MAN_CMD_CODE_MAC_QUERY_RSP:
                // Requires at least 10 bytes: naddr at byte 2, MAC at bytes 3..8, dType at byte 9.
                // atime comes from bytes 10..13, or is -1 if the frame is shorter.
                if (b.length <= idx+8) {
                    break;
                }
                naddr = (b[idx+1]&0xFF);
                bmac = copybMac(b, idx+2);
                if (bmac != null) {
                    mac = MeshUtil.byteToMac(bmac);
                    dType = (b[idx+8]&0xFF);
                    atime = convt4Byte(b, idx+9);
                    cb.macQueryRsp(mac, dType, naddr, atime);
                }
                break;
            case MeshProto.MAN_CMD_CODE_POWERON:
                if (b.length <= idx+8) {
                    break;
                }
                naddr = (b[idx+1]&0xFF);
                bmac = copybMac(b, idx+2);
                if (bmac != null) {
                    mac = MeshUtil.byteToMac(bmac);
                    dType = (b[idx+8]&0xFF);
                    atime = convt4Byte(b, idx+9);
                    cb.devicePoweronReg(mac, dType, naddr, atime);
                }
                break;
            case MeshProto.MAN_CMD_CODE_DEL_DEV_RSP:
                // There is no up-front length check. The null MAC guards short frames, and atime
                // from bytes 9..12 falls back to -1.
                bmac = copybMac(b, idx+2);
                if (bmac != null) {
                    mac = MeshUtil.byteToMac(bmac);
                    atime = convt4Byte(b, idx+8);
                    cb.delDeviceRsp(mac, atime);
                }
                break;
            case MeshProto.MAN_CMD_CODE_CONN_CHECK_RSP:
                // The MAC is at bytes 2..7, seconds at bytes 8..11 and milliseconds at bytes
                // 12..13. Either number is -1 when its bytes are missing.
                bmac = copybMac(b, idx+1);
                if (bmac != null) {
                    mac = MeshUtil.byteToMac(bmac);
                    sec = convt4Byte(b, idx + 7);
                    msec = convt2Byte(b, idx + 11);
                    cb.connectCheckRsp(mac, sec, msec);
                }
                break;
            default:break;
        }
    }

    /**
     * Byte 2 is the source address. The high bit of byte 3 marks a response and its low seven bits
     * are the command. Frames without the response bit are ignored.
     */
    public void parseAddrCtrl(@NotNull byte[] b, MeshProtoParseCB cb) {
        int cmdType, saddr;

        if (b.length < 4) {
            return;
        }
        saddr = (b[2]&0xFF);
        cmdType = (b[3]&0x7F);
        Log.i(TAG, "saddr="+saddr+",cmdType="+cmdType);
        if ((b[3]&0x80) != 0) {
            if (cmdType == 17) {    // get timer
                if (b.length < 9) {
                    return;
                }
                // Only timer slots 0..3 are reported. Any other index produces no callback.
                int timerIdx = b[4]&0xFF;
                if (timerIdx >= 0 && timerIdx < 4) {
                    int hour = b[5] & 0xFF;
                    int min = b[6]&0xFF;
                    int act = b[7]&0xFF;
                    // Any nonzero flag byte means repeat, but only the value 1 means enabled. For
                    // example, 2 gives repeat = true and enabled = false.
                    boolean repeat = b[8] != 0, endabled = b[8] == 1;
                    TimerBean mTimer = new TimerBean(timerIdx, hour, min, repeat,
                            act, endabled);
                    cb.addrCtrlRsp(cmdType, saddr, true, mTimer);
                }
            } else {
                if (b.length < 5) {
                    return;
                }
                boolean state = b[4] != 0;
                Log.i(TAG, "cmdType="+cmdType+",state="+state);
                // For commands other than the timer query, byte 4 is reduced to an on/off state
                // and no result object is passed.
                cb.addrCtrlRsp(cmdType, saddr, state, null);
            }
        }
    }

    public void parse(MeshProtoParseCB cb) {
        // A null or empty frame, or a frame with an unknown flag byte, produces no callback.
        if (dataRecv == null || dataRecv.length == 0) {
            return;
        }
        if (dataRecv[0] == MeshProto.FLAG_MESH_MANAGE) {
            parseMeshManage(dataRecv, cb);
        } else if (dataRecv[0] == MeshProto.FLAG_ADDR_CTRL) {
          Log.i(TAG, "FLAG_ADDR_CTRL");
            parseAddrCtrl(dataRecv, cb);
        }
    }

    public byte[] getDataSend() {
        return dataSend;
    }

    /**
     * Receives decoded results. Each method is invoked synchronously from parse() on the caller's
     * thread.
     */
    public interface MeshProtoParseCB {
        void addrCtrlRsp(int cmdType, int saddr, boolean state, Object result);
        void connectCheckRsp(String mac, long sec, int msec);
        void delDeviceRsp(String mac, long atime);
        void getDeviceListRsp(int totalDev, List<DevBean> devList);
        void devicePoweronReg(String mac, int dType, int naddr, long atime);
        void macQueryRsp(String mac, int dType, int naddr, long atime);
        void searchDeviceRsp(String mac, int dType);
    }
}
