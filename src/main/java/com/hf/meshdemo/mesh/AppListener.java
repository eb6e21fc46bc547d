package com.hf.meshdemo.mesh;

/**
 * Events the mesh layer reports back to the app.
 */
public interface AppListener {
    void deviceConnected(String connectMac);

    void meshedDeviceUpdate();

    void unmeshedDeviceUpdate();

    void bindingOK(String address, boolean isPushbutton);

    void addrCtrlRsp(String mac, int optNum, boolean hasRsp, Object objRsp);

}
