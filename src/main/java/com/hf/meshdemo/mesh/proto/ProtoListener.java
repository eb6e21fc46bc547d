/*
 * Callback contract for BLE connection, mesh membership and address-control events. Its last two
 * methods share their signatures with MeshProtoParseCB.
 */
package com.hf.meshdemo.mesh.proto;

public interface ProtoListener {
    void bleConnected(String mac);
    void bleDisconnected();
    void meshedDeviceAdded(String mac);
    void meshedDeviceDeled(String mac);
    void unmeshedDeviceUpdate();
    void addrCtrlRsp(int cmdType, int saddr, boolean state, Object result);
    void connectCheckRsp(String mac, long sec, int msec);
}
