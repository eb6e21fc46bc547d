/*
 * Callbacks that report the connection, changes to the device lists, binding progress per MAC, and
 * command responses per address.
 */
package com.hf.meshdemo.mesh;

public interface AppListener {
    void deviceConnected(String connectMac);

    void meshedDeviceUpdate();

    void unmeshedDeviceUpdate();

    void bindingOK(String mac, boolean finished);

    void addrCtrlRsp(String cmd, int saddr, boolean state, Object recvPara);

}
