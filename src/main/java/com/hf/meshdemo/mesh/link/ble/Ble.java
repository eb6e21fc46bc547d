/*
 * Keeps one app-wide BLE link over android.bluetooth: LE scan results, GATT connection changes,
 * notify toggling, notified data and write results all reach the single BleCallback. The UUID
 * setters must run before enableNotify or write, since both look up characteristics under
 * serviceUuid on the current gatt. The expected order is connectDevice, then
 * onConnectionChanged(STATE_CONNECTED), then enableNotify, and only then write. The gatt field is
 * shared between caller threads and GATT callback threads under this object's monitor. Events from
 * any gatt other than the current one are dropped, so a replaced or closed link cannot report into
 * the new one.
 */
package com.hf.meshdemo.mesh.link.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * The BLE layer under BleLinker: LE scan, one GATT link, notify on one characteristic and writes
 * to another, over android.bluetooth.
 */
public class Ble {
    private static final String TAG = "MESH::Ble";
    /**
     * The notify characteristic's client configuration descriptor; enableNotify writes the enable
     * or disable value into it.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Ble instance;

    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * The default BleCallback does nothing, so events that arrive before setCallback are dropped
     * instead of hitting a null reference.
     */
    private BleCallback callback = new BleCallback();
    /**
     * Null until the matching setter runs; characteristic() reads serviceUuid and one of the other
     * two on each lookup.
     */
    private UUID serviceUuid, notifyUuid, writeUuid;
    /**
     * The current link, or null when there is none; isCurrent compares every GATT event against
     * it.
     */
    private BluetoothGatt gatt;

    private Ble(Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Synchronized so two first callers cannot build two instances; only the first caller's
     * context is kept and later arguments are ignored.
     */
    public static synchronized Ble getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds an Activity.
            instance = new Ble(context.getApplicationContext());
        }
        return instance;
    }

    public void setCallback(BleCallback callback) {
        this.callback = callback;
    }

    public void setServiceUuid(String uuid) {
        serviceUuid = UUID.fromString(uuid);
    }

    public void setNotifyCharacteristicUuid(String uuid) {
        notifyUuid = UUID.fromString(uuid);
    }

    public void setReadWriteCharacteristicUuid(String uuid) {
        writeUuid = UUID.fromString(uuid);
    }

    /**
     * The same callback object goes to startLeScan and stopLeScan, which is what lets the stop
     * match the scan it ends.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            callback.onDeviceFind(device, rssi, scanRecord);
        }
    };

    public void scanDevice() {
        adapter.startLeScan(scanCallback);
    }

    public void stopScanDevice() {
        adapter.stopLeScan(scanCallback);
        // stopScanDevice raises onScanFinished itself; the adapter does not, so a scan that is
        // never stopped never reports finished.
        callback.onScanFinished();
    }

    /**
     * Any earlier link is closed first; the result comes through onConnectionChanged.
     */
    public synchronized void connectDevice(String mac) {
        // Closing first nulls gatt, so late events of the old link fail isCurrent and are ignored.
        close();
        // autoConnect is false, so this is a direct connect attempt; getRemoteDevice throws
        // IllegalArgumentException for a malformed MAC.
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
    }

    /**
     * Returns null when there is no link, the service has not been discovered, or the
     * characteristic is absent; callers turn that into failure.
     */
    private synchronized BluetoothGattCharacteristic characteristic(UUID uuid) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    public synchronized void enableNotify(boolean enable) {
        BluetoothGattCharacteristic ch = characteristic(notifyUuid);
        // Both early failures report onNotifyChanged(false) at once; on success the result comes
        // later through onDescriptorWrite.
        if (ch == null || !gatt.setCharacteristicNotification(ch, enable)) {
            callback.onNotifyChanged(false);
            return;
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // False means the stack did not queue the write, so no onDescriptorWrite will follow and
        // the failure is reported here.
        if (!gatt.writeDescriptor(descriptor)) {
            callback.onNotifyChanged(false);
        }
    }

    /**
     * true when the write was taken.
     */
    public synchronized boolean write(byte[] data) {
        // False when there is no link or characteristic; true only means the stack queued the
        // write, and the outcome arrives in onDataWritten.
        BluetoothGattCharacteristic ch = characteristic(writeUuid);
        if (ch == null) {
            return false;
        }
        ch.setValue(data);
        return gatt.writeCharacteristic(ch);
    }

    public synchronized void disconnect() {
        if (gatt != null) {
            // The gatt object is kept, so its STATE_DISCONNECTED event still passes isCurrent and
            // reaches onConnectionChanged; close() reports nothing.
            gatt.disconnect();
        }
    }

    public synchronized void close() {
        if (gatt != null) {
            gatt.close();
            // Once this is null, every later callback of the closed object fails isCurrent.
            gatt = null;
        }
    }

    private synchronized boolean isCurrent(BluetoothGatt g) {
        return g == gatt;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange:" + status + "," + newState);
            if (!isCurrent(g)) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // CONNECTED is not reported yet; the link counts as connected only after service
                // discovery succeeds. Other states, such as connecting, are ignored.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                callback.onConnectionChanged(BluetoothProfile.STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery reports nothing, so the caller never receives a CONNECTED event
            // for that link.
            if (isCurrent(g) && status == BluetoothGatt.GATT_SUCCESS) {
                callback.onConnectionChanged(BluetoothProfile.STATE_CONNECTED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (isCurrent(g)) {
                callback.onNotifyChanged(status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            if (isCurrent(g)) {
                callback.onDataNotified(ch.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (isCurrent(g)) {
                // Passes on the characteristic's value when the callback runs, together with
                // whether the write ended in GATT_SUCCESS.
                callback.onDataWritten(ch.getValue(), status == BluetoothGatt.GATT_SUCCESS);
            }
        }
    };
}
