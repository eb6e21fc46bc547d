/*
 * Holds the last known state of one mesh device: its address, type, MAC, signal strength, and its
 * on/off, online and connection flags. The scan constructor looks up the address for the MAC in
 * AppConfig and marks the bean as received. The other constructor starts with no signal. setRssi
 * refreshes the scan clock. checkScaned, called once per scan round, counts down until the device
 * is no longer treated as seen. copy merges state from another bean but keeps this bean's MAC,
 * RSSI and connection flag.
 */
package com.hf.meshdemo.mesh.proto;

import android.util.Log;

import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.util.MeshUtil;

import java.io.Serializable;

public class DevBean implements Serializable {
    /**
     * Sentinel that setRssi stores unchanged; storing it does not refresh scanTimeout.
     */
    public static final int RSSI_NOTUSED = -10000;
    public static final int SCAN_TIMEOUT = 3;
    private int naddr;
    private int devType;
    private String mac;
    private int rssi;
    private boolean online = false;
    private boolean onoff = false;
    private boolean connected = false;
    private boolean recved = false;
    // Scan rounds left before the device no longer counts as seen; reset by a real RSSI update
    private int scanTimeout = SCAN_TIMEOUT;
    private long scanTime;

    public DevBean(String mac, int naddr) {
        this.mac = mac;
        this.devType = 0;
        setRssi(RSSI_NOTUSED);
        this.naddr = naddr;
        this.online = false;
        this.recved = false;
    }

    public DevBean(String mac, int devtype, int rssi) {
        this.mac = mac;
        this.devType = devtype;
        setRssi(rssi);
        this.scanTime = MeshUtil.getNowMillis();
        this.naddr = AppConfig.getInstance().getDevNaddrByMac(mac);
        this.recved = true;
        Log.i("MESH::DevBean", "New DevBean:" + this.mac + "," + this.devType+","+getRssi());

    }

    /**
     * Decrements the countdown and reports whether any rounds remain. With no RSSI updates the
     * calls return true, true, false, and then false from then on, because the counter stops at 0.
     */
    public boolean checkScaned() {
        if (scanTimeout>0)
            scanTimeout--;
        return scanTimeout > 0;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public int getNaddr() {
        return naddr;
    }

    public void setNaddr(int naddr) {
        this.naddr = naddr;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Every call stamps scanTime, the sentinel included. For example, -70 is stored as 50, while
     * -130 would give -10 and is stored as 0.
     */
    public void setRssi(int rssi) {
        if (rssi == RSSI_NOTUSED) {
            this.rssi = RSSI_NOTUSED;
        } else {
            // Stored offset by 120 and clamped at 0
            scanTimeout = SCAN_TIMEOUT;
            this.rssi = rssi + 120;
            if (this.rssi < 0) this.rssi = 0;
        }
        setScanTime(MeshUtil.getNowMillis());
    }

    public boolean isOnoff() {
        return onoff;
    }

    public void setOnoff(boolean onoff) {
        this.onoff = onoff;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public long getScanTime() {
        return scanTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public boolean isRecved() {
        return recved;
    }

    /**
     * scanTime is set to now rather than taken from src.
     */
    public void copy(DevBean src) {
        this.devType = src.devType;
        this.naddr = src.naddr;
        this.online = src.online;
        this.onoff = src.onoff;
        this.recved = src.recved;
        this.scanTime = MeshUtil.getNowMillis();
    }
}
