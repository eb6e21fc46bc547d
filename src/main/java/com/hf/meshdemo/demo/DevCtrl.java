/*
 * Holds the serializable target that lamp screens pass to each other in intent extras. It
 * describes either a single node (naddr, power state, MAC) or a group (a list of naddrs), and the
 * constructor used sets isMulti to match.
 */
package com.hf.meshdemo.demo;

import java.io.Serializable;
import java.util.List;

public class DevCtrl implements Serializable {
    /**
     * setMulti only flips the flag; it does not fill in the fields the other mode needs.
     */
    private boolean isMulti;     // 如果是true,naddrList可用。如果是false,naddr和mac可用
    private int naddr;
    private boolean onoff;
    private String mac;

    private List<Integer> naddrList;

    public DevCtrl(int naddr, boolean onoff, String mac)
    {
        isMulti = false;
        this.naddr=naddr;
        this.onoff=onoff;
        this.mac=mac;
    }

    /**
     * Keeps the given list reference itself; naddr stays 0 and mac stays null in this mode.
     */
    public DevCtrl(List<Integer> naddrList)
    {
        isMulti = true;
        this.naddrList=naddrList;
        this.onoff = false;
    }

    public boolean isMulti() {
        return isMulti;
    }

    public void setMulti(boolean multi) {
        isMulti = multi;
    }

    public int getNaddr() {
        return naddr;
    }

    public void setNaddr(int naddr) {
        this.naddr = naddr;
    }

    public boolean isOnoff() {
        return onoff;
    }

    public void setOnoff(boolean onoff) {
        this.onoff = onoff;
    }

    public List<Integer> getNaddrList() {
        return naddrList;
    }

    public void setNaddrList(List<Integer> naddrList) {
        this.naddrList = naddrList;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

}
