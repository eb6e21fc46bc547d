/*
 * Shows the devices the mesh manager reports as not yet in the mesh and drives a bulk add from the
 * button. onCreate fills the list and starts a scan with argument 7000 if none is running. onStart
 * registers a MeshDevHelper listener for unmeshed-list and binding events, and onStop unregisters
 * it, cancels the timer and stops adding. Button text changes go through a Handler keyed by the
 * string in Message.obj. During an add, a one-second Timer counts ticks; once the count reaches
 * 1200, deviceAdding is cleared or the manager reports no unmeshed devices, the timer empties the
 * list and the screen closes one second later.
 */
package com.hf.meshdemo.demo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.mesh.proto.DevBean;
import com.hf.meshdemo.mesh.util.LogUtil;
import com.hf.meshdemo.mesh.util.MeshUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class ScanListActivity extends BaseMeshActivity {
    private static final String TAG = "MESH::" + ScanListActivity.class.getSimpleName();

    private Button mAddMeshButton;
    private ListView mScanListView;
    private ScanAdapter mScanAdapter;
    private DevBean mDevBean;

    private Timer addDeviceTimer;

    /**
     * Backing list shared by the adapter, the timer thread (which reads its size) and the
     * listener. It is a synchronized list and is changed only through list_update and
     * list_remove_all, which also hold the activity lock.
     */
    protected List<DevBean> mUnmeshedDevBeans = Collections.synchronizedList(new ArrayList<DevBean>());

    /**
     * Set when an add starts. It is cleared by bindingOK when binding finishes or the list
     * empties, by the timer's finishing branch and by onStop; the timer ends on its next tick once
     * it is false.
     */
    private boolean deviceAdding = false;
    /**
     * Ticks counted since the add started; 0 means idle, which the handler uses to choose the idle
     * button text over the progress text.
     */
    private int deviceAddingSec = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_list);

        mAddMeshButton = (Button) findViewById(R.id.button_addmesh);
        mAddMeshButton.setOnClickListener(new  View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppManager.getInstance().doAddAllDeviceToMesh();

                // Any earlier timer is cancelled first, so only one counter ticks at a time after
                // repeated clicks.
                if(addDeviceTimer != null) {
                    addDeviceTimer.cancel();
                    addDeviceTimer.purge();
                }
                deviceAdding = true;

                mAddMeshButton.setEnabled(false);
                deviceAddingSec = 0;
                mAddMeshButton.setText("正在添加设备，请稍候..." + deviceAddingSec + "," + mUnmeshedDevBeans.size());
                addDeviceTimer = new Timer();
                // Ticks every 1000 ms after a 1000 ms delay on the Timer's own thread, so button
                // text is sent through the handler rather than set on the view here.
                addDeviceTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        List<DevBean> devList = AppManager.getInstance().getUnMeshedDevices();
                        deviceAddingSec++;
                        // Continues while under 1200 ticks, still adding and the manager still
                        // lists unmeshed devices; e.g. the tick that makes deviceAddingSec 1200
                        // takes the finishing branch even if devices remain.
                        if (deviceAddingSec < 1200 && deviceAdding && devList.size() > 0) {

                            Message messge = new Message();
                            messge.obj = "button";
                            Bundle bundle = new Bundle();
                            bundle.putString("text", "正在添加设备，请稍候..." + deviceAddingSec + "," + mUnmeshedDevBeans.size());
                            messge.setData(bundle);
                            handler.sendMessage(messge);
                        } else {
                            LogUtil.i(TAG, "do finish");
                            deviceAdding = false;
                            deviceAddingSec = 0;
                            // Clearing the list changes the adapter's data, so it runs on the UI
                            // thread before the adapter is notified.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    list_remove_all();
                                    if (mScanAdapter != null) {
                                        mScanAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            // "close" makes the handler finish the activity after a further 1000
                            // ms.
                            Message msg = new Message();
                            msg.obj = "close";
                            handler.sendMessage(msg);
                            addDeviceTimer.cancel();
                            addDeviceTimer.purge();
                        }
                    }
                }, 1000, 1000);
            }
        });

        mScanListView = (ListView) findViewById(R.id.listView_video);

        mUnmeshedDevBeans = Collections.synchronizedList(new ArrayList<DevBean>());
        // Called on the UI thread, runOnUiThread runs this at once; mScanAdapter is still null
        // here, so only the list is filled.
        updateUnmeshedList();
        // The adapter keeps this same list object, so later changes appear after
        // notifyDataSetChanged.
        mScanAdapter = new ScanAdapter(this, mUnmeshedDevBeans);
        mScanListView.setAdapter(mScanAdapter);

        // set button
        mAddMeshButton.setText("配网--" + mUnmeshedDevBeans.size());

        mScanListView.addFooterView(LayoutInflater.from(this).inflate(R.layout.view_progress_scan, null));
        if (!AppManager.getInstance().isScanning()) {
            AppManager.getInstance().doScanDevices(7000);
        }
    }

    /**
     * Linear search comparing each element's MAC with mac by equals.
     */
    private boolean isInList(@NotNull List<DevBean> list, String mac) {
        for (int i = 0; i < list.size(); i ++) {
            if (list.get(i).getMac().equals(mac))
                return true;
        }
        return false;
    }

    /**
     * Reconciles the shown list with the manager's unmeshed list by MAC in two passes, keeping
     * surviving entries in place. Example: shown [A,B], manager [B,C]; the removal pass leaves
     * [B], the add pass appends C to give [B,C]. Each pass calls isInList per element, so cost is
     * the product of the two sizes.
     */
    synchronized void list_update() {
        List<DevBean> devList = AppManager.getInstance().getUnMeshedDevices();

        //del if not in list
        for (int i = 0; i <mUnmeshedDevBeans.size(); i ++) {
            if (!isInList(devList, mUnmeshedDevBeans.get(i).getMac())) {
                mUnmeshedDevBeans.remove(i) ;
                // Steps back because later elements shift left after a removal; without it the
                // element after a removed one would be skipped.
                i --;
            }
        }

        //add if not in list
        for (int i = 0; i <devList.size(); i ++) {
            if (!isInList(mUnmeshedDevBeans, devList.get(i).getMac())) {
                mUnmeshedDevBeans.add(devList.get(i));
            }
        }
    }

    /**
     * Removes from the front until empty while holding the activity lock, so it cannot interleave
     * with list_update.
     */
    synchronized void list_remove_all() {
        while (!mUnmeshedDevBeans.isEmpty()) {
            mUnmeshedDevBeans.remove(0) ;
        }
    }

    /**
     * Runs list_update on the UI thread and then notifies the adapter, since the ListView reads
     * the list there.
     */
    public void updateUnmeshedList() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                list_update();

                if (mScanAdapter != null) {
                    mScanAdapter.notifyDataSetChanged();
                }
                Log.i(TAG, "updateUnmeshedList:num=" + mUnmeshedDevBeans.size());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The same listener is registered for both event types; onStop removes it with one call.
        MeshDevHelper.getInstance().registListener(MeshDevHelper.TYPE_UNMESHDEV_UPDATE, listener);
        MeshDevHelper.getInstance().registListener(MeshDevHelper.TYPE_BINDING_FINISHED, listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        MeshDevHelper.getInstance().unregistListener(listener);

        if(addDeviceTimer != null) {
            addDeviceTimer.cancel();
            addDeviceTimer.purge();
        }

        // Leaving the screen stops the add and resets the counter, and the button returns to its
        // idle text with the current count.
        AppManager.getInstance().doStopAddDeviceToMesh();
        deviceAdding = false;
        deviceAddingSec = 0;
        mAddMeshButton.setEnabled(true);
        mAddMeshButton.setText("配网--" + mUnmeshedDevBeans.size());
    }

    /**
     * Adapter over the activity's list; each row shows only the device MAC after a fixed prefix,
     * reusing row views through a ViewHolder kept in the view tag.
     */
    private class ScanAdapter extends BaseAdapter {

        private Context context;
        private List<DevBean> devices;

        public ScanAdapter(Context context, List<DevBean> devices) {
            super();
            this.context = context;
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public DevBean getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids shift when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.devsel_item, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_group_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final DevBean device = getItem(position);
            viewHolder.titleTextView.setText("Device-" + device.getMac());
            return convertView;
        }

        private class ViewHolder {
            private TextView titleTextView;
        }
    }

    MeshDevHelper.MeshDevListener listener = new MeshDevHelper.MeshDevListener() {
        @Override
        public void unmeshDevListUpdated() {
            Log.i(TAG, "unmeshDevListUpdated");
            updateUnmeshedList();
            Message messge = new Message();
            messge.obj = "update";
            handler.sendMessage(messge);
        }

        @Override
        public void bindingOK(String mac, boolean finished) {
            // A blank MAC with finished set only marks the end of binding, so adding stops with no
            // list refresh or toast.
            if (MeshUtil.isBlank(mac) && finished) {
                deviceAdding = false;
                return;
            }

            updateUnmeshedList();

            Message messge = new Message();
            messge.obj = "toase";
            Bundle bundle = new Bundle();
            bundle.putString("mac", mac);
            messge.setData(bundle);
            handler.sendMessage(messge);

            Log.i(TAG, "bindingOK, left num=" + mUnmeshedDevBeans.size());

            // If this runs off the UI thread, the size read here may predate the refresh
            // updateUnmeshedList just posted.
            if (finished || mUnmeshedDevBeans.size() <= 0) {
                deviceAdding = false;
            }
        }
    };

    /**
     * Dispatches on the string in Message.obj: "update" and "toase" choose idle or progress button
     * text by deviceAddingSec, "toase" also toasts the bound MAC, "close" finishes after 1000 ms
     * and "button" sets the text the timer built; other values are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NotNull Message msg) {
            if (msg != null && msg.obj != null) {
                Log.i(TAG, "recv msg:" + msg.obj);
                if (msg.obj.equals("update")) {
                    if(deviceAddingSec == 0) {
                        mAddMeshButton.setText("配网--" + mUnmeshedDevBeans.size());
                    } else {
                        mAddMeshButton.setText("正在添加设备，请稍候..." + deviceAddingSec + "," + mUnmeshedDevBeans.size());
                    }
                } else if (msg.obj.equals("close")) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                } else if (msg.obj.equals("toase")) {
                    String mac = msg.getData().getString("mac");
                    Toast ts = Toast.makeText(getBaseContext(), mac + " is Binded!", Toast.LENGTH_SHORT);
                    ts.show();

                    if(deviceAddingSec == 0) {
                        mAddMeshButton.setText("配网--" + mUnmeshedDevBeans.size());
                    } else {
                        mAddMeshButton.setText("正在添加设备，请稍候..." + deviceAddingSec + "," + mUnmeshedDevBeans.size());
                    }
                } else if (msg.obj.equals("button")) {
                    String text = msg.getData().getString("text");
                    mAddMeshButton.setText(text);
                }
            }
        }
    };
}
