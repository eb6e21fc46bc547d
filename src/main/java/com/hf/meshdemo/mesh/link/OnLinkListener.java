/*
 * Events BleLinker raises: link ready once notify is enabled, disconnect, each decoded scan
 * result, and each notified data packet.
 */
package com.hf.meshdemo.mesh.link;

public interface OnLinkListener {

    public void onBleConnected(String mac);

    public void onBleDisconnected();

    public void onMeshDeviceScaned(String mac, int devType, int rssi, int meshId);
    public void onUnmeshDeviceScaned(String mac, int devType, int rssi, int factoryId);

    public void onDataRecv(byte[] b);

}
