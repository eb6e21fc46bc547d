package com.hf.meshdemo.mesh.link.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Events of Ble. Every method does nothing unless overridden.
 */
public class BleCallback {
    /**
     * One LE scan result, in the scan callback's own shape.
     */
    public void onDeviceFind(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    /**
     * BluetoothProfile.STATE_CONNECTED once the GATT services are discovered,
     * STATE_DISCONNECTED when the link drops.
     */
    public void onConnectionChanged(int status) {
    }

    /**
     * After the write of the notify characteristic's 0x2902 descriptor.
     */
    public void onNotifyChanged(Boolean success) {
    }

    public void onDataNotified(byte[] data) {
    }

    public void onDataWritten(byte[] data, boolean success) {
    }

    public void onScanFinished() {
    }
}
