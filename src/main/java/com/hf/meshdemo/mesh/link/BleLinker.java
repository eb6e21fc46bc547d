/*
 * Runs one BLE link to mesh devices. It filters scan results by advertised name and decodes each
 * device's type and ID, drives a connection through three steps, and serialises writes. Call
 * getInstance with a Context first, then setOnLinkListener, then init: the scan, disconnect and
 * data callbacks call the listener without a null check. The connection state bleConnect goes from
 * 0 (disconnected) to 1 (connected, notify pending) to 2 (ready). doSend and DelaySendThread write
 * only at step 2, and both paths go through the synchronized do_ble_send.
 */
package com.hf.meshdemo.mesh.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.hf.meshdemo.mesh.link.ble.Ble;
import com.hf.meshdemo.mesh.link.ble.BleCallback;
import com.hf.meshdemo.mesh.util.LogUtil;
import com.hf.meshdemo.mesh.util.MeshUtil;

import java.util.Timer;

public class BleLinker {
    private static final String TAG = "MESH::" + BleLinker.class.getSimpleName();

    private static final int CONNECT_TRY_MAX = 12;

    private OnLinkListener onLinkListener;
    /**
     * onDeviceFind ignores any device whose name does not start with this prefix.
     */
    public static final String BLE_NAME_MESH = "BLMesh";

    /**
     * doConnect applies these three UUIDs to Ble before every connection attempt.
     */
    private static final String BLE_SERVICE_UUID = "00002B00-0000-1000-8000-00805f9b34fb";
    private static final String BLE_NOTIFY_CHARACTERISTIC_UUID = "00002B12-0000-1000-8000-00805f9b34fb";
    private static final String BLE_WRITE_CHARACTERISTIC_UUID = "00002B11-0000-1000-8000-00805f9b34fb";


    // 蓝牙的扫描，蓝牙的广播等
    private Ble ble;

    private Context context;
    private Timer timer;
    /**
     * Time of the last write. It is read and updated only inside the synchronized do_ble_send,
     * which uses it to space writes apart.
     */
    long last_send = 0;

    private String connectMac;


    //  0 已经断开连接，新连接
    // 1 连接上，等待Notify使能
    // 2 蓝牙连接完全OK
    private int bleConnect;
    /**
     * Set when doConnect starts and each time the state moves to 0. Callers read it through
     * getDisconnectTime.
     */
    private long disconnectTime;


    /**
     * Created and started on the first doSend whose type is not 1, then reused for later calls.
     */
    DelaySendThread delaySendThread;

    public void setOnLinkListener(OnLinkListener l) {
        onLinkListener = l;
    }

    private BroadcastReceiver bluetoothStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_ON) {
            }
        }
    };

    private BleLinker() {
    }

    /**
     * Holder idiom: the JVM creates BLE_LINKER once, the first time this nested class is used.
     */
    private static class BleLinkerInner {
        private static final BleLinker BLE_LINKER = new BleLinker();
    }

    /**
     * A null context throws even after setup. The first call stores the application context and
     * creates Ble; contexts passed in later calls are ignored.
     */
    public static BleLinker getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        BleLinker bleLinker = BleLinkerInner.BLE_LINKER;

        if (bleLinker.context == null) {
            Log.d(TAG, "init Ble");
            bleLinker.context = context.getApplicationContext();
            bleLinker.ble = Ble.getInstance(bleLinker.context);
        }
        return bleLinker;
    }

    public void init() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(bluetoothStateChangedReceiver, filter);

        ble.setCallback(new BleCallback() {
            @Override
            public void onDeviceFind(BluetoothDevice device, int rssi, byte[] scanRecord) {
                super.onDeviceFind(device, rssi, scanRecord);
                String deviceName = device.getName();
                String mac = device.getAddress();

                // Needs the prefix at index 0 and at least three more characters, because the type
                // and the ID are cut from fixed offsets.
                if ((deviceName != null) && (0 == deviceName.indexOf(BLE_NAME_MESH))
                        && (deviceName.length() >= BLE_NAME_MESH.length() + 3)) {
                    // The two characters after the prefix are read as hex. For example, "81" gives
                    // 0x81, which is meshed with type 1, and "05" is unmeshed with type 5. Results
                    // of zero or below are ignored.
                    String typeHex = deviceName.substring(BLE_NAME_MESH.length(), BLE_NAME_MESH.length() + 2);
                    int dType = MeshUtil.strToHex(typeHex);
                    if (dType > 0) {
                        // 设备类型最高位为1表示已加入Mesh网络
                        boolean isMeshed;

                        if (((dType & 0x80) == 0x00))
                            isMeshed = false;
                        else
                            isMeshed = true;

                        dType = dType & 0x7f;


                        if (isMeshed) {
                            // The ID runs from three characters past the prefix to the end of the
                            // name, so the character at prefix+2 is skipped. The parsed value is
                            // then XORed with MeshUtil.macLast2Byte(mac).
                            String idHex = deviceName.substring(BLE_NAME_MESH.length() + 3);
                            int meshId = MeshUtil.strToHex(idHex);
                            meshId ^= MeshUtil.macLast2Byte(mac);
                            onLinkListener.onMeshDeviceScaned(mac, dType, rssi, meshId);
                        } else {
                            String idHex = deviceName.substring(BLE_NAME_MESH.length() + 3);
                            int factoryId = MeshUtil.strToHex(idHex);
                            factoryId ^= MeshUtil.macLast2Byte(mac);
                            Log.i(TAG, "factoryId=" + factoryId);
                            onLinkListener.onUnmeshDeviceScaned(mac, dType, rssi, factoryId);
                        }
                    }
                }
            }

            @Override
            public void onConnectionChanged(int status) {
                super.onConnectionChanged(status);
                Log.d(TAG, "BleCallback.onConnectionChanged: " + status);

                // Connecting only moves the state to step 1. Step 2, and the onBleConnected
                // report, wait until onNotifyChanged reports success.
                if (BluetoothProfile.STATE_CONNECTED == status) {
                    Log.d(TAG, "ble connection is created and enable notify");
                    setBleConnected(1);
                    ble.enableNotify(true);
                } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect is passed to the listener, but bleConnect is left unchanged
                    // here.
                    onLinkListener.onBleDisconnected();
                }
            }

            @Override
            public void onDataNotified(byte[] data) {
                super.onDataNotified(data);
                LogUtil.i(TAG, "BLE Recv:" + MeshUtil.byteToHexstr(data));
                onLinkListener.onDataRecv(data);
            }

            @Override
            public void onDataWritten(byte[] data, boolean success) {
                super.onDataWritten(data, success);
            }

            @Override
            public void onNotifyChanged(Boolean success) {
                super.onNotifyChanged(success);
                Log.d(TAG, "BleCallback.onNotifyChanged: " + JSON.toJSONString(success));
                if (Boolean.TRUE == success) {
                    LogUtil.d(TAG, "ble connected");

                    setBleConnected(2);
                    onLinkListener.onBleConnected(connectMac);
                }
            }

            @Override
            public void onScanFinished() {
                super.onScanFinished();
                Log.d(TAG, "BleCallback.onScanFinished");
            }
        });
    }

    /**
     * Stops any scan and pauses 50 ms before starting again, so calling this while a scan is
     * running restarts it.
     */
    public void doScanBle() {
        LogUtil.d(TAG, "doScanBle start");
        ble.stopScanDevice();
        MeshUtil.msleep(50);
        ble.scanDevice();
    }

    public void doStopScanBle() {

        ble.stopScanDevice();
        MeshUtil.msleep(50);
    }

    /**
     * Blocks the caller. It sleeps 6 s, then another 3 s if the link is still at step 1, and
     * returns true only if step 2 was reached. In the worst case it waits 9 s.
     */
    public boolean doConnect(String mac) {
        LogUtil.i(TAG, "doConnect:" + mac);
        disconnectTime = MeshUtil.getNowMillis();

        ble.setServiceUuid(BLE_SERVICE_UUID);
        ble.setNotifyCharacteristicUuid(BLE_NOTIFY_CHARACTERISTIC_UUID);
        ble.setReadWriteCharacteristicUuid(BLE_WRITE_CHARACTERISTIC_UUID);

        connectMac = mac;
        setBleConnected(0);

        ble.connectDevice(mac);

        MeshUtil.msleep(6000);
        if (getBleConnected() == 1) {
            MeshUtil.msleep(3000);
        }
        if (getBleConnected() < 2) {
            LogUtil.i(TAG, "doConnect failed");
            return false;
        } else
            return true;
    }

    /**
     * Moving to step 0 first makes any later doSend find the link not ready. doClose does the
     * same.
     */
    public void doDisconnect() {

        if (getBleConnected() != 0) {
            setBleConnected(0);
        }
        ble.disconnect();
    }

    public void doClose() {
        setBleConnected(0);
        ble.close();
    }

    private synchronized void do_ble_send(byte[] b) {
        long now = MeshUtil.getNowMillis();

        // Sleeps the full 100 ms, not the time still left. If the last write was 30 ms ago, the
        // next one goes out about 130 ms after it.
        if ((now - last_send) < 100) {
            MeshUtil.msleep(100);
        }

        // Tries ble.write up to four times with 100 ms between attempts. After the fourth failure
        // resend reaches 4 and the loop stops.
        int resend = 0;
        while (!ble.write(b)) {
            MeshUtil.msleep(100);
            resend ++;
            if (resend > 3) {
                break;
            }
        }
        // Updated even when every attempt failed, so the next write is still spaced.
        last_send = MeshUtil.getNowMillis();
    }

    public void doSend(byte[] b, int type) {
        int waitTime = 0;
        // Polls every 100 ms and gives up after 21 sleeps, about 2.1 s. It then sends only if step
        // 2 was reached.
        while (getBleConnected() != 2) {
            MeshUtil.msleep(100);
            waitTime ++;
            if (waitTime > 20)
                break;
        }
        // Type 1 writes on the caller's thread. Any other type is handed to the background sender.
        if (type == 1) {
            if (getBleConnected() == 2) {
                LogUtil.i(TAG, "1-BLE Send:" + MeshUtil.byteToHexstr(b));
                do_ble_send(b);
            } else {
                LogUtil.i(TAG, "1-BLE Send: Connect NOT OK");
            }
        } else {
            if (delaySendThread == null) {
                delaySendThread = new DelaySendThread();
                new Thread(delaySendThread).start();
            }
            delaySendThread.putCmd(b);
        }
    }

    public String getConnectMac() {
        return connectMac;
    }


    synchronized public int getBleConnected() {
        return bleConnect;
    }

    /**
     * Does nothing if the step is unchanged. A move to 0 records disconnectTime.
     */
    synchronized void setBleConnected(int step) {
        if (bleConnect != step) {
            if (step == 0) {
                disconnectTime = MeshUtil.getNowMillis();
            }
            bleConnect = step;
        }
    }

    public long getDisconnectTime() {
        return disconnectTime;
    }

    /**
     * A single-slot mailbox. The background loop sends at most one command per pass and then
     * pauses 500 ms.
     */
    class DelaySendThread implements Runnable {
        class Msg {
            byte[] waitingCmd;
        }
        Msg msg = new Msg();

        /**
         * Overwrites any command not yet taken, so during the pause only the latest command is
         * kept.
         */
        void putCmd(byte[] b) {
            synchronized (msg) {
                msg.waitingCmd = b;
                msg.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                boolean wait500 = false;
                synchronized (msg) {
                    // Blocks while the slot is empty. An interrupt is printed and the loop carries
                    // on.
                    if ((msg.waitingCmd == null) || (msg.waitingCmd.length == 0)) {
                        try {
                            msg.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (msg.waitingCmd != null && msg.waitingCmd.length > 0) {
                        if (getBleConnected() == 2) {
                            LogUtil.i(TAG, "2-BLE Send:" + MeshUtil.byteToHexstr(msg.waitingCmd));
                            do_ble_send(msg.waitingCmd);
                        } else {
                            LogUtil.i(TAG, "2-BLE Send: Connect NOT OK");
                        }

                        // Cleared whether or not it was sent, so a command that arrives while the
                        // link is not at step 2 is dropped.
                        msg.waitingCmd = null;
                        wait500 = true;
                    }
                }

                // Sleeps outside the lock, so putCmd can still replace the pending command during
                // the pause.
                if (wait500) {
                    MeshUtil.msleep(500);
                }
            }
        }
    }
}
