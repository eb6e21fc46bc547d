/*
 * Shows the list of meshed lamp devices, with buttons that open the group, scan and scene screens,
 * switch every lamp on or off, and ask for a reconnect. onCreate registers one listener with the
 * MeshDevHelper singleton and sets that helper as AppManager's listener. List-update events run
 * doDeviceListUpdateProcess, which brings mMeshedDevBeans in line with AppManager.getMeshedDevices
 * on the UI thread. Connect events mark the matching device as connected. The periodic BLE scan
 * starts only once location permission is known to be granted: at creation, after the permission
 * dialog, or on return from location settings. Listeners are registered again in onStart and
 * removed in onStop.
 */
package com.hf.meshdemo.demo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.mesh.proto.DevBean;
import com.hf.meshdemo.mesh.util.MeshUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class MainActivity extends BaseMeshActivity {
    private static final String TAG = "MESH::" + MainActivity.class.getSimpleName();
    /**
     * -1 stands for "back not pressed yet", so the first press always falls outside the 2500 ms
     * window in onBackPressed.
     */
    private long mLastPressBack = -1l;

    public static final int LOCATION_CODE = 1;
    private boolean locationPermission = false;
    private Button mMultSendButton;
    private DeviceAdapter mDeviceAdapter;
    private ListView mDeviceListView;
    private Button mAddDevButton,btnSceneList;
    /**
     * Backing list of DeviceAdapter. The adapter keeps this same reference, so changes made here
     * appear after notifyDataSetChanged.
     */
    protected List<DevBean> mMeshedDevBeans = new ArrayList<>();
    private boolean bleScanStarted = false;
    /**
     * Created during activity construction on the main thread, so it is bound to the main Looper.
     * A message sent from any thread refreshes the adapter on the UI thread.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if(mDeviceAdapter!=null) mDeviceAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Guard flag set by getUpdating and cleared at the end of the posted refresh, so at most one
     * list refresh is pending at a time.
     */
    boolean listInUpdating = false;
    /**
     * Number of quick clicks in the current sequence on the version text, paired with the time of
     * the last click.
     */
    private int versionClickNum;
    private long lastVersionClickTime;
    /**
     * Receives the helper's list-update and connect events; MainActivity registers it for exactly
     * those two types.
     */
    MeshDevHelper.MeshDevListener listener = new MeshDevHelper.MeshDevListener() {
        @Override
        public void meshDevListUpdated() {
            doDeviceListUpdateProcess();
        }

        @Override
        public void meshDevConnect(final String mac) {

            // Exactly one entry can end up connected: the entry whose MAC matches is set true and
            // every other entry is set false. The toast is posted through runOnUiThread so it
            // shows on the UI thread.
            for(int i=0;i<mMeshedDevBeans.size();i++) {
                DevBean dev = mMeshedDevBeans.get(i);
                if (dev.getMac().equals(mac)) {
                    dev.setConnected(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast ts = Toast.makeText(getBaseContext(), mac +" connected!", Toast.LENGTH_SHORT);
                            ts.show();
                        }
                    });

                }
                else dev.setConnected(false);

            }
            Log.i(TAG,"meshDevConnect:mac="+mac);
            // The redraw goes through the main-thread handler because this loop does not run
            // inside runOnUiThread.
            handler.sendMessage(new Message());

        }
    };
    private String version;
    private boolean autoOnoffState = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"mainActivity onCreate");
        setContentView(R.layout.activity_main);
        // permitAll removes StrictMode penalties for disk or network work on the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Runs before the scan check near the end of onCreate, because it is the only place here
        // that can set locationPermission synchronously.
        permissionRequest();
        // AppConfig is initialised before the factory id and log MAC are read for the version
        // text.
        AppConfig.getInstance().init(this);
        mActionBar.setHomeButtonEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mDeviceListView = (ListView) findViewById(R.id.deviceList);
        mDeviceAdapter = new DeviceAdapter(this, mMeshedDevBeans);
        mDeviceListView.setAdapter(mDeviceAdapter);
        mMultSendButton = (Button)findViewById(R.id.button_MultiSend);
        mMultSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this,GroupActivity.class);
                startActivity(intent);
            }
        });

        mAddDevButton = (Button)findViewById(R.id.button_addDevice);
        mAddDevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this,ScanListActivity.class);
                startActivity(intent);
            }
        });

        btnSceneList = (Button)findViewById(R.id.button_scene_list);
        btnSceneList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this,SceneActivity.class);
                startActivity(intent);
            }
        });
        Button btnAllOn = (Button)findViewById(R.id.button_all_on);
        btnAllOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the network address of every meshed device and sends them in one
                // multi-set call. Nothing is sent when the list is empty.
                List<DevBean> devList = AppManager.getInstance().getMeshedDevices();
                final List<Integer> naddrList = new ArrayList<>();
                for(int i=0;i<devList.size();i++) {
                    DevBean dev = devList.get(i);
                    naddrList.add(dev.getNaddr());
                }
                if(naddrList.size()>0) 		    AppManager.getInstance().doMultiSetLampOnoff(naddrList,true);
            }
        });

        Button btnReconnect = findViewById(R.id.button_reconnect);
        btnReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppManager.getInstance().doReconnect();
            }
        });

        Button btnAllOff = (Button)findViewById(R.id.button_all_off);
        btnAllOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<DevBean> devList = AppManager.getInstance().getMeshedDevices();
                final List<Integer> naddrList = new ArrayList<>();
                for(int i=0;i<devList.size();i++) {
                    DevBean dev = devList.get(i);
                    naddrList.add(dev.getNaddr());
                }
                if(naddrList.size()>0) 		    AppManager.getInstance().doMultiSetLampOnoff(naddrList,false);
            }
        });

        versionClickNum = 0;
        lastVersionClickTime = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 1);
            version = packageInfo.versionName;
            if(packageInfo!=null) {
                TextView txtVersion = (TextView)findViewById(R.id.textView_version);
                // The version line shows the version name, factory id, number of listed devices
                // and the log MAC. It is rebuilt the same way wherever one of those values
                // changes.
                txtVersion.setText("ver:" + version +",FId:"+ AppConfig.getInstance().getFactoryId()+",Num:"+mMeshedDevBeans.size()+",LM:"+AppConfig.getInstance().getLogMac());
                txtVersion.setClickable(true);
                txtVersion.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                            // Forces the factory id to 200. Returning false leaves the long press
                            // unconsumed, so the click listener below still receives the tap when
                            // the finger lifts.
                            AppConfig.getInstance().setFactoryId(200);
                            txtVersion.setText("ver:" + version + ",FId:" + AppConfig.getInstance().getFactoryId()+",Num:"+mMeshedDevBeans.size()+",LM:"+AppConfig.getInstance().getLogMac());
                            return false;
                    }
                });
                txtVersion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click more than 1000 ms after the previous one starts a new count at
                        // 1. Otherwise the count increases. Example: clicks at 0, 300, 600, 900,
                        // 1200 and 1500 ms give counts 1 to 6, and the sixth passes the > 5 test.
                        long curTime = MeshUtil.getNowMillis();
                        if(curTime-lastVersionClickTime>1000){
                            versionClickNum = 1;
                            lastVersionClickTime = curTime;
                        }else{
                            versionClickNum++;
                            // more than five quick clicks raise the factory id by 50
                            if(versionClickNum>5){
                                AppConfig ac = AppConfig.getInstance();
                                ac.setFactoryId(ac.getFactoryId()+50);

                                txtVersion.setText("ver:" + version + ",FId:" + AppConfig.getInstance().getFactoryId()+",Num:"+mMeshedDevBeans.size()+",LM:"+AppConfig.getInstance().getLogMac());

                                versionClickNum = 0;
                                lastVersionClickTime = 0;
                            }
                            // Also runs right after a reset. A click within 1000 ms of a raise
                            // therefore continues from count 0, so six more quick clicks are
                            // needed for the next +50.
                            lastVersionClickTime = curTime;

                        }
                    }
                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The listener is registered before the helper becomes AppManager's listener, so events
        // forwarded from then on reach this activity.
        MeshDevHelper helper = MeshDevHelper.getInstance();
        helper.registListener(MeshDevHelper.TYPE_MESHDEV_UPDATE,listener);
        helper.registListener(MeshDevHelper.TYPE_MESHDEV_CONN,listener);
        AppManager.init(this);
        AppManager.getInstance().setAppListener(helper);

        // The initial load copies every device and skips the address range check that
        // doDeviceListUpdateProcess applies.
        List<DevBean> devList = AppManager.getInstance().getMeshedDevices();
        mMeshedDevBeans.addAll(devList);

        // Without permission here, the scan is started later by onRequestPermissionsResult or
        // onActivityResult.
        if(locationPermission)
            doStartBleScan();

        // Drawn again because the device count now includes the devices just loaded.
        TextView txtVersion = (TextView)findViewById(R.id.textView_version);
        txtVersion.setText("ver:" + version + ",FId:" + AppConfig.getInstance().getFactoryId()+",Num:"+mMeshedDevBeans.size()+",LM:"+AppConfig.getInstance().getLogMac());

        Log.i(TAG,"mMeshedDevBeans num="+mMeshedDevBeans.size());
    }

    /**
     * bleScanStarted makes sure only one Timer is ever created. The task first runs after 100 ms,
     * then every 7000*2 = 14000 ms. Each run requests a scan with 7000 only when AppManager
     * reports it is not already scanning.
     */
    private void doStartBleScan(){
        if(!bleScanStarted) {
            bleScanStarted = true;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(!(AppManager.getInstance().isScanning())){
                        AppManager.getInstance().doScanDevices(7000);
                    }
                }
            }, 100,7000*2);
        }
    }
    /**
     * Linear search by MAC equality. It is used in both directions of the list sync.
     */
    private boolean isInList(@NotNull List<DevBean> list, String mac){
        for(int j=0;j<list.size();j++) {
            DevBean dev = list.get(j);
            if (dev.getMac().equals(mac)) return true;
        }
        return false;
    }
    /**
     * Test-and-set under the activity's monitor. Only the caller that changed the flag from false
     * to true gets true, so two threads cannot both start a refresh.
     */
    private synchronized boolean getUpdating(){
        if(listInUpdating) return false;
        else{
            listInUpdating = true;
            return true;
        }
    }
    private synchronized void clearUpdating(){
        listInUpdating = false;
    }
    /**
     * An event that arrives while a refresh is pending is dropped. The pending runnable reads
     * AppManager's list only when it runs, so changes made before that point are still picked up.
     */
    private void doDeviceListUpdateProcess(){
        if(!getUpdating()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update mesh dev list;
                List<DevBean> devList = AppManager.getInstance().getMeshedDevices();
                // delete in tmp list;
                for(int i=0;i<mMeshedDevBeans.size();i++){
                    if(!isInList(devList,mMeshedDevBeans.get(i).getMac())){
                        mMeshedDevBeans.remove(i);
                        i--;
                    }
                }
                // Only devices not already listed are added, and only those whose address lies in
                // 1..120. Entries already in the list are kept as they are.
                for(int i=0;i<devList.size();i++){
                    if(!isInList(mMeshedDevBeans,devList.get(i).getMac())){
                        DevBean dev = devList.get(i);
                        if(dev.getNaddr()>0 && dev.getNaddr()<=120)// must be valid dev;
                            mMeshedDevBeans.add(dev);
                    }
                }

                TextView txtVersion = (TextView)findViewById(R.id.textView_version);
                txtVersion.setText("ver:" + version + ",FId:" + AppConfig.getInstance().getFactoryId()+",Num:"+mMeshedDevBeans.size()+",LM:"+AppConfig.getInstance().getLogMac());

                handler.sendMessage(new Message());
                if(mDeviceAdapter!=null) mDeviceAdapter.notifyDataSetChanged();
                // The flag is cleared on the UI thread after the list work is done, so the next
                // event can queue a new refresh.
                clearUpdating();
            }
        });
    }
    /**
     * Re-registers what onStop removed. The helper ignores a listener that is already in a list,
     * so this does not duplicate the registrations made in onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG,"mainActivity onStart");
        // update dev list;
        doDeviceListUpdateProcess();
        // reg listeners;
        MeshDevHelper helper = MeshDevHelper.getInstance();
        helper.registListener(MeshDevHelper.TYPE_MESHDEV_UPDATE,listener);
        helper.registListener(MeshDevHelper.TYPE_MESHDEV_CONN,listener);
    }



    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG,"mainActivity onStop");
        // Removes the listener from all five of the helper's lists, so no list or connect events
        // reach the activity while it is stopped.
        MeshDevHelper.getInstance().unregistListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"mainActivity onDestroy");
        // BLE is closed before System.exit ends the process.
        AppManager.getInstance().doCloseBle();
        System.exit(0);
    }



    @Override
    public void onBackPressed() {
        // Two presses within 2500 ms leave the screen. A single press only records its time and
        // shows the hint toast.
        if (System.currentTimeMillis() - this.mLastPressBack < 2500L) {
            super.onBackPressed();
        } else {
            this.mLastPressBack = System.currentTimeMillis();
            Toast toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
            toast.setText(R.string.msg_press_again_exist);
            toast.show();
        }
    }

    /**
     * When the GPS provider is enabled, the method sets the flag if fine location is already
     * granted; otherwise it requests the permission with LOCATION_CODE, and the answer arrives in
     * onRequestPermissionsResult. When GPS is off, it opens the location settings with request
     * code 1315, handled in onActivityResult. In both of those cases locationPermission stays
     * false for now.
     */
    public void permissionRequest(){
        LocationManager locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
        if(locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e("BRG", "没有权限");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_CODE);
            }else {
                locationPermission = true;
            }
        }else {
            Log.e("BRG", "系统检测到未开启GPS定位服务");
            Toast.makeText(this, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 1315);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the location settings: once GPS is on, the check runs again and the scan
        // starts as soon as the permission is there.
        LocationManager locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
        if(requestCode == 1315 && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            permissionRequest();
            if(locationPermission)
                doStartBleScan();
        }
    }

    @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case LOCATION_CODE:
                    // An empty grantResults array is treated as a denial. This covers the case
                    // where the dialog is dismissed without an answer.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        locationPermission = true;
                        Log.i("Mesh","location permited");
                        // Repeated grants start no extra timers, because doStartBleScan checks
                        // bleScanStarted.
                        doStartBleScan();

                    } else {
                        Toast.makeText(this, "定位权限被禁止，相关地图功能无法使用！", Toast.LENGTH_LONG).show();
                    }
                    break;
            default:
                break;
        }
    }


    private void doOnoffAuto(){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(autoOnoffState) {
                    autoOnoffState = false;
                    List<DevBean> devList = AppManager.getInstance().getMeshedDevices();
                    final List<Integer> naddrList = new ArrayList<>();
                    for(int i=0;i<devList.size();i++) {
                        DevBean dev = devList.get(i);
                        naddrList.add(dev.getNaddr());
                    }
                    if(naddrList.size()>0) 		    AppManager.getInstance().doMultiSetLampOnoff(naddrList,false);
                }else{
                    autoOnoffState = true;
                    List<DevBean> devList = AppManager.getInstance().getMeshedDevices();
                    final List<Integer> naddrList = new ArrayList<>();
                    for(int i=0;i<devList.size();i++) {
                        DevBean dev = devList.get(i);
                        naddrList.add(dev.getNaddr());
                    }
                    if(naddrList.size()>0)    AppManager.getInstance().doMultiSetLampOnoff(naddrList,true);
                }
            }
        }, 500,500);
    }
    /**
     * Item ids are simply positions. The adapter reads the activity's list directly, so it must
     * only be changed on the UI thread before notifyDataSetChanged.
     */
    private class DeviceAdapter extends BaseAdapter {

        private List<DevBean> devices;

        private Context context;

        public DeviceAdapter(Context context, List<DevBean> devices) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Rows are recycled: the ViewHolder is stored in the tag when a row is inflated, then
            // read back for reused rows, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.device_item, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_group_name);
                viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.textView_description);
                viewHolder.typeImageView = (ImageView) convertView.findViewById(R.id.imageView_group);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final DevBean device = getItem(position);
            String txt = "类型:"+device.getDevType()+"--地址:"+device.getNaddr();
            // A device shows as online only when both isRecved and isOnline are true. Either one
            // alone shows it as offline.
            txt +="--"+((device.isRecved()&&device.isOnline())?"在线":"离线");
            txt+="--"+(device.isOnoff()?"开":"关");
            viewHolder.titleTextView.setText(txt);
            viewHolder.descriptionTextView.setText("Mac: "+device.getMac());
            if(device.isConnected())
                viewHolder.typeImageView.setImageResource(R.mipmap.light_connect);
            else
                viewHolder.typeImageView.setImageResource(R.mipmap.light_normal);
            // The click listener is set again on every bind because a recycled row may now show a
            // different device. It captures the final device of this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,DevColorLampActivity.class);
                    intent.putExtra("DevCtrl",new DevCtrl(device.getNaddr(),device.isOnoff(),device.getMac()));
                    MainActivity.this.startActivity(intent);
                }
            });
            return convertView;
        }

        private class ViewHolder {

            private TextView titleTextView;

            private TextView descriptionTextView;

            private ImageView typeImageView;

        }

    }
}
