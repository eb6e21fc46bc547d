/*
 * Keeps one BLE link into a lamp mesh and turns app requests into MeshDevManager commands:
 * scanning, connecting, adding devices to the mesh, groups, scenes, timers and lamp control. init
 * builds the singleton, gives MeshDevManager the mesh id and key from AppConfig, loads saved
 * devices and registers protoListener. Protocol events arrive on protoListener, which updates the
 * shared connection state and reports to the AppListener. Connections run on worker threads:
 * doConnectBle stamps a time token, connects, and for a meshed device blocks until connectCheckRsp
 * echoes the token. Mesh-add progress is tracked in bindingList, and scene and timer edits are
 * held in fields until their response arrives.
 */
package com.hf.meshdemo.mesh;

import android.content.Context;
import android.util.Log;

import com.hf.meshdemo.mesh.proto.DevBean;
import com.hf.meshdemo.mesh.proto.MeshDevManager;
import com.hf.meshdemo.mesh.proto.ProtoListener;
import com.hf.meshdemo.mesh.proto.TimerBean;
import com.hf.meshdemo.mesh.util.LogUtil;
import com.hf.meshdemo.mesh.util.MeshUtil;
import com.hf.meshdemo.mesh.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

/**
 * Singleton: instance is assigned only in init(Context), so getInstance returns null until init
 * has run.
 */
public class AppManager implements AppItf {
    private static final String TAG = "MESH::" + AppManager.class.getSimpleName();
    private static AppManager instance;
    /**
     * Shared connection state and token; it is also the monitor that doConnectBle waits on and
     * bleStateChanged notifies.
     */
    private BleConnectPara bleConnectPara;
    /**
     * Non-null only while a scan timer is pending; setScanTimer refuses to start a second scan
     * while it is set, and scanTimerFinished clears it.
     */
    private Timer bleScanTimer;
    private AppListener appListener;
    /**
     * The setScene* fields describe one pending scene edit; a setSceneSaddr of 0 means none is
     * pending, and both addrCtrlRsp and startSceneTimeoutThread read it.
     */
    private boolean setSceneDel;
    private int setSceneNaddr;
    private int setSceneSaddr;
    /**
     * The setTimer* fields describe one pending timer edit, kept until a successful cmdType 16
     * response stores or removes it in AppConfig.
     */
    private TimerBean setTimerBean;
    private boolean setTimerDel;
    private int setTimerNaddr;

    /**
     * Reads under the bleConnectPara lock; true for both CONNECTED and CHECKED_OK because the
     * states are compared with >=.
     */
    private boolean isBleConnected(){
    synchronized(bleConnectPara){
        return bleConnectPara.isConnected();
    }
    }

    /**
     * True only after connectCheckRsp has accepted the token, that is, for a verified meshed link.
     */
    private boolean isBleConnectCheckedOK(){
    synchronized(bleConnectPara){
        return bleConnectPara.isCheckedOK();
    }
    }

    /**
     * True only between bleConnectStart and the next state change.
     */
    private boolean isBleConnecting(){
    synchronized(bleConnectPara){
        return bleConnectPara.isConnecting();
    }
    }

    /**
     * Besides setting the state, notifyAll wakes a doConnectBle thread blocked in wait, so any
     * change, even to NOT_CONNECTED, ends that wait early.
     */
    private void bleStateChanged(int state){
    synchronized(bleConnectPara){
        bleConnectPara.state=state;
        bleConnectPara.notifyAll();
    }
    }
    /**
     * Splits the current time in milliseconds into whole seconds and the remainder; for example,
     * now=12345678 gives sec=12345 and msec=678. This pair is the token that connectCheck sends
     * and connectCheckRsp must echo back.
     */
    private void bleConnectStart(String mac,boolean meshed){
        long now=MeshUtil.getNowMillis();
        synchronized(bleConnectPara){
            bleConnectPara.setConnectPara(mac,now/1000,(int)(now%1000),meshed);
        }
    }

    /**
     * State values are ordered so that the isConnected and isCheckedOK tests can use >=:
     * CHECKED_OK counts as connected, but CONNECTING does not.
     */
    private class BleConnectPara{
        static final int STATE_NOT_CONNECTED=0;
        static final int STATE_CONNECTING=1;
        static final int STATE_CONNECTED=2;
        static final int STATE_CHECKED_OK=3;
        int state=STATE_NOT_CONNECTED;
        String mac;
        long sec;
        int msec;
        boolean meshed;
        BleConnectPara(){
        }
        /**
         * Accepts a response when sec and msec both match the stored token. The mac is not part of
         * the test, so a matching token from a different mac is accepted and that mac is adopted.
         * On a mismatch it logs both tokens in hex and returns false.
         */
        boolean check(String mac,long sec,int msec){
            if(this.sec==sec&&this.msec==msec){
                if(!this.mac.equals(mac)){
                    Log.i(TAG,"change mac to:"+mac);
                    this.mac=mac;
                }
                return true;
            }else{
                Log.i(TAG,"mac:"+this.mac+" vs "+mac);
                LogUtil.i(TAG,"check failed:"+String.format("%06X",this.sec)+","+String.format("%04X",this.msec)+" vs "+String.format("%06X",sec)+","+String.format("%04X",msec));
                return false;
            }
        }
        /**
         * Called only through bleConnectStart, under the lock. It replaces the token and moves the
         * state to CONNECTING, so an answer to an earlier token will no longer match.
         */
        void setConnectPara(String mac,long sec,int msec,boolean meshed){
            this.mac=mac;
            this.sec=sec;
            this.msec=msec;
            this.meshed=meshed;
            this.state=STATE_CONNECTING;
            LogUtil.i(TAG,"setConnectPara:sec="+String.format("%X",sec)+",msec="+String.format("%04X",msec));
        }
        boolean isConnected(){
            return state>=STATE_CONNECTED;
        }
        boolean isCheckedOK(){
            return state>=STATE_CHECKED_OK;
        }
        boolean isConnecting(){
            return state==STATE_CONNECTING;
        }
        /**
         * Tells bleConnected whether to send the token check; unmeshed links stay at CONNECTED and
         * never reach CHECKED_OK.
         */
        boolean isMeshed(){
            return meshed;
        }
    }


    /**
     * bleConnectPara is created here, before any method can synchronize on it.
     */
    private AppManager(Context context){
        bleConnectPara=new BleConnectPara();
        SharedPreferencesUtil.init(context);
    }




    /**
     * The protoListener callbacks call appListener without a null check, so this is expected to be
     * set before protocol events arrive.
     */
    public void setAppListener(AppListener appListener){
        this.appListener = appListener;
    }
    /**
     * Receives MeshDevManager events once init has registered it; each handler updates the
     * connection or binding state and then informs appListener.
     */
    private ProtoListener protoListener=new ProtoListener() {
        /**
         * 刷新设备列表回调
         */
        @Override
        public void meshedDeviceAdded(String mac) {
            // While a link is being made or is up, only the device whose mac is the current link
            // target is marked connected and online. With no link at all, a random connect is
            // started instead.
            if(isBleConnecting()||isBleConnected()){
                if(bleConnectPara.mac.equals(mac)) {
                    DevBean dev=MeshDevManager.getInstance().findMeshedDevByMac(mac);
                    dev.setConnected(true);
                    dev.setOnline(true);
                }
            }else {
                doConnectRandom(1000);
            }
            appListener.meshedDeviceUpdate();

            // bindingOK returns true only the first time a pending add for this mac is reported,
            // so appListener.bindingOK fires once per mac; finished is true only after all adds
            // were sent and every one has completed.
            boolean state=bindingOK(mac);
            if(state) {
                boolean finished=isBindingFinished();
                appListener.bindingOK(mac,finished);
            }
        }

        @Override
        public void meshedDeviceDeled(String mac) {
            // A blank mac is treated as a plain list refresh: nothing is freed and the link is
            // left alone.
            if (MeshUtil.isBlank(mac)) {
                appListener.meshedDeviceUpdate();
            } else {
                LogUtil.i(TAG,"meshedDeviceDeled::mac="+mac);
                // Frees the deleted device's node address in AppConfig, passing the current time
                // in seconds.
                int naddr = MeshDevManager.getInstance().getNaddrByMac(mac);
                long now = MeshUtil.getNowMillis();
                AppConfig.getInstance().delDevNaddr(naddr, now / 1000);
                appListener.meshedDeviceUpdate();

                // If the deleted device was the link device, or no link mac is known, the state is
                // reset, the link is dropped, and after a 1 s pause another meshed device is
                // tried.
                if(bleConnectPara==null||bleConnectPara.mac==null||bleConnectPara.mac.equals(mac)) {
                    bleStateChanged(BleConnectPara.STATE_NOT_CONNECTED);
                    doReconnect();
                    MeshUtil.msleep(1000);
                    doConnectRandom(1000);
                }
            }
        }

        @Override
        public void unmeshedDeviceUpdate() {
            Log.i(TAG,"unmeshedDeviceUpdate");
            appListener.unmeshedDeviceUpdate();
        }


        // For a meshed link, sends the token stamped by bleConnectStart and marks only the device
        // with this mac as connected. An unmeshed link stays at CONNECTED, which is the only thing
        // doConnectBle(mac,false) needs.
        @Override
        public void bleConnected(String mac) {
            LogUtil.i(TAG,"bleConnected::"+mac);
            MeshDevManager mm=MeshDevManager.getInstance();
            bleStateChanged(BleConnectPara.STATE_CONNECTED);
            if(bleConnectPara.isMeshed()) {
                Log.i(TAG,"bleConnected::meshed check connect");
                mm.connectCheck(mac, bleConnectPara.sec, bleConnectPara.msec);
                List<DevBean> devList=mm.getMeshedDeviceList();
                for(int i=0;i<devList.size();++i){
                    if(devList.get(i).getMac().equals(mac)){
                        devList.get(i).setConnected(true);
                    }else{
                        devList.get(i).setConnected(false);
                    }
                }
            }
        }
        // Setting NOT_CONNECTED also wakes any doConnectBle still waiting, which then fails. The
        // device last targeted is marked disconnected before a new random connect starts.
        @Override
        public void bleDisconnected() {
            LogUtil.i(TAG,"bleDisconnected");
            bleStateChanged(BleConnectPara.STATE_NOT_CONNECTED);
            DevBean dev=MeshDevManager.getInstance().findMeshedDevByMac(bleConnectPara.mac);
            if(dev!=null){
                dev.setConnected(false);
                appListener.meshedDeviceUpdate();
            }
            doConnectRandom(1000);
        }

        // A matching token sets CHECKED_OK, which lets a waiting doConnectBle return true; the
        // device list is then requested and the app is told. A mismatch only drops the link.
        @Override
        public void connectCheckRsp(String mac,long sec,int msec) {

            if(bleConnectPara.check(mac,sec,msec)) {
                LogUtil.i(TAG,"connectCheckRsp::OK");
                bleStateChanged(BleConnectPara.STATE_CHECKED_OK);
                doGetDeviceList();
                appListener.deviceConnected(mac);
            }else{
                LogUtil.i(TAG,"connectCheckRsp::False");
                doReconnect();
            }
        }
        // Only successful responses are acted on. cmdType 16 completes a pending timer edit and
        // cmdType 10 a pending scene edit; 17, 7 and 6 are passed straight on under the labels
        // GetTimer, EditScene and EditGroup.
        @Override
        public void addrCtrlRsp(int cmdType,int srcAddr,boolean state,Object recvPara){
            if(state) {
                LogUtil.i(TAG,"addrCtrlRsp OK::cmdType="+cmdType+",srcAddr="+srcAddr);
                //ADD OR DEL TIMER
                if(cmdType==16){
                    // Acts only when a timer edit is pending for a node address from 1 to 120. The
                    // device is looked up from srcAddr, not from setTimerNaddr, and the pending
                    // edit is then cleared, so a repeated response does nothing.
                    if(setTimerBean!=null&&setTimerNaddr>0&&setTimerNaddr<=120){
                        MeshDevManager mm=MeshDevManager.getInstance();
                        String mac=mm.getMacByNaddr(srcAddr);
                        DevBean dev = mm.findMeshedDevByMac(mac);
                        if(setTimerDel==false) {
                            AppConfig.getInstance().addTimer(dev.getMac(), setTimerBean);
                            appListener.addrCtrlRsp("SetTimer",srcAddr,state,recvPara);
                        }else{
                            AppConfig.getInstance().delTimer(dev.getMac(),setTimerBean.getIdx());
                            appListener.addrCtrlRsp("DelTimer",srcAddr,state,recvPara);
                        }

                        setTimerBean=null;
                        setTimerNaddr=0;
                    }
                }else if(cmdType==17){
                    appListener.addrCtrlRsp("GetTimer",srcAddr,state,recvPara);
                }else if(cmdType==10){
                    // Matches only when srcAddr is the node of the pending edit and the scene
                    // address is from 1 to 255. Zeroing setSceneSaddr afterwards also stops
                    // startSceneTimeoutThread.
                    if(setSceneNaddr==srcAddr&&setSceneSaddr>0&&setSceneSaddr<=0xff) {
                        MeshDevManager mm = MeshDevManager.getInstance();
                        String mac = mm.getMacByNaddr(srcAddr);
                        if(setSceneDel==false) {
                            AppConfig.getInstance().addSaddrMac(setSceneSaddr, mac);
                            LogUtil.i(TAG,"Add "+mac+" to Scene "+setSceneSaddr+" Finished!");
                            appListener.addrCtrlRsp("EditScene", srcAddr, state,"ADD");

                        }else{
                            AppConfig.getInstance().delSaddrMac(setSceneSaddr, mac);
                            LogUtil.i(TAG,"Del "+mac+" from Scene "+setSceneSaddr+" Finished!");
                            appListener.addrCtrlRsp("EditScene", srcAddr, state,"DEL");

                        }
                        setSceneSaddr=0;
                        setSceneNaddr=0;
                    }
                }else if(cmdType==7){
                    appListener.addrCtrlRsp("EditScene", srcAddr, state,recvPara);
                } else if(cmdType==6){
                    appListener.addrCtrlRsp("EditGroup", srcAddr, state,recvPara);
                }
            }else{
                // A failed response only logs; any pending scene edit stays set, so
                // startSceneTimeoutThread still resends it.
                LogUtil.i(TAG,"addrCtrlRsp False::cmdType="+cmdType+",saddr="+srcAddr);
            }
        }

    };

    /**
     * The order matters: the instance is built first so SharedPreferencesUtil is ready before
     * MeshDevManager loads its config, and the listener is registered last, once the devices are
     * loaded. Calling init again replaces the instance.
     */
    public static void init(Context context){
        Log.i(TAG,"AppManager Inited");
        instance = new AppManager(context);
        MeshDevManager.init(context);
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.setMeshPara(AppConfig.getInstance().mMeshId,AppConfig.getInstance().mMeshKey);
        mm.loadDevListFromConfig();
        mm.setProtoListener(instance.protoListener);
    }

    public static AppManager getInstance() {
        return instance;
    }

    @Override
    public List<DevBean> getMeshedDevices() {
        MeshDevManager mm=MeshDevManager.getInstance();
        List<DevBean> devList=mm.getMeshedDeviceList();
        return devList;
    }

    @Override
    public List<DevBean> getUnMeshedDevices() {
        MeshDevManager mm=MeshDevManager.getInstance();
        List<DevBean> devList=mm.getUnmeshedDeviceList();
        return devList;
    }

    @Override
    public boolean isScanning(){
        return bleScanTimer!=null;
    }


    /**
     * Starts a scan only if none is pending, and waits at least 6000 ms; for example, timeout=3000
     * becomes 6000. When the timer fires, the scan is stopped and timeouts are checked. The app is
     * told if every device is offline or there is no link, and the timer is then cleared so a new
     * scan can begin.
     */
    private synchronized void setScanTimer(int timeout){
        if(bleScanTimer!=null){
            return;
        }
        if(timeout<6000) {
            timeout=6000;
        }
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.scanDevices();
        bleScanTimer = new Timer();
        bleScanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MeshDevManager mm=MeshDevManager.getInstance();
                mm.stopBleScan();
                mm.checkScanTimeout();
                if (mm.isAllDeviceOffline()||!isConnected()) {
                    LogUtil.i(TAG,"All Device is Offline!!");
                    appListener.meshedDeviceUpdate();
                }
                scanTimerFinished();
            }
        }, timeout);
    }

    /**
     * Runs on the timer's own thread at the end of its only task, so cancel just ends that thread
     * before the field is cleared.
     */
    private synchronized void scanTimerFinished(){
        bleScanTimer.cancel();
        bleScanTimer=null;
    }

    @Override
    public void doScanDevices(int timeout) {
        Log.i(TAG,"doScanDevices");
        setScanTimer(timeout);
    }

    /**
     * Stops the radio scan but leaves bleScanTimer set, so isScanning stays true until the timer
     * fires.
     */
    @Override
    public void doStopScan() {
        Log.i(TAG,"doStopScan");
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.stopBleScan();
    }

    @Override
    public boolean isConnected() {
        return bleConnectPara.isConnected();
    }

    /**
     * Runs the search through MeshDevManager over an existing link, unlike doScanDevices, which
     * scans over the air.
     */
    private void doSearchDevices(int timeout) {
        Log.i(TAG,"doSearchDevices");
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.doSearchDevices(timeout);
    }

    /**
     * With a verified mesh link the search goes through the mesh; otherwise it falls back to a
     * timed BLE scan.
     */
    @Override
    public void doSearchUnmeshedDevices(int timeout) {
        Log.i(TAG,"doSearchUnmeshedDevices");
        if(isBleConnectCheckedOK()){
            doSearchDevices(timeout);
        }else {
            doScanDevices(timeout);
        }
    }

    /**
     * Blocking; for a meshed device it can take up to about 10 s, so it runs on worker threads. It
     * drops any old link, pauses 100 ms, then stamps a new token and sets CONNECTING before
     * connecting. An unmeshed connect succeeds as soon as doBleConnect returns true. A meshed one
     * succeeds only once connectCheckRsp has set CHECKED_OK. Every failure resets the state to
     * NOT_CONNECTED.
     */
    private boolean doConnectBle(String mac,boolean meshed){
        MeshDevManager mm = MeshDevManager.getInstance();
        mm.disconnect();
        MeshUtil.msleep(100);
        Log.i(TAG, "doConnectBle::start mac=" + mac + ",meshed="+meshed);
        bleConnectStart(mac,meshed);

        if (mm.doBleConnect(mac)) {
            if(meshed==false){
                Log.i(TAG,"doConnectBle::unmeshed OK");
                return true;
            }else
            {
                synchronized (bleConnectPara) {
                    // The test and the wait share one lock, and bleStateChanged notifies under
                    // that same lock, so a CHECKED_OK set just before the wait cannot be missed.
                    if (!bleConnectPara.isCheckedOK()) {
                        try {
                            // Releases the lock while waiting for at most 10000 ms. Any state
                            // change wakes it, including a disconnect, and the check below decides
                            // the result.
                            bleConnectPara.wait(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(bleConnectPara.isCheckedOK()){
                    Log.i(TAG,"doConnectBle::meshed OK");
                    return true;
                }
            }
        }
        bleStateChanged(BleConnectPara.STATE_NOT_CONNECTED);
        Log.i(TAG,"doConnectBle::failed");
        return false;
    }

    /**
     * Runs doConnectBle for a meshed device on its own thread; the result is not reported back.
     */
    private void doConnectMac(final String mac){
        new Thread(new Runnable() {
            @Override
            public void run() {
                    doConnectBle(mac,true);

            }
        }).start();
    }

    /**
     * Set while a random-connect worker is running, so repeated calls return at once instead of
     * starting more workers.
     */
    boolean isInRandomConnect=false;
    /**
     * If some meshed device can be connected, a worker tries them from the strongest RSSI down and
     * excludes each one that fails. For example, with A at -50 and B at -70, A is tried first; if
     * it fails, A is excluded and B is tried. It returns true when a worker starts or one is
     * already running. Otherwise every device is marked offline and false is returned.
     */
    private boolean doConnectRandom(int timeout){
        if(isInRandomConnect){
            return true;
        }

        isInRandomConnect=true;
        Log.i(TAG,"doConnectRandom:start");
        MeshDevManager mm=MeshDevManager.getInstance();
        if(mm.getMeshedDevCanConnectNum()>0){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<String> macList=new ArrayList<>();
                    DevBean devMaxRssi=mm.getMaxRssiInMeshed(macList);
                    if(devMaxRssi==null){
                        Log.i(TAG,"devMaxRssi==null");
                    }
                    while(devMaxRssi!=null){
                        if(doConnectBle(devMaxRssi.getMac(),true)){
                            break;
                        }else{
                            Log.i(TAG, "doConnectRandom:failed");
                            macList.add(devMaxRssi.getMac());
                        }
                        devMaxRssi=mm.getMaxRssiInMeshed(macList);
                    }
                    isInRandomConnect=false;
                    Log.i(TAG, "doConnectRandom:ended_1");
                }
            }).start();
            return true;
        }
        else{
            // With no device to try, the flag is cleared at once so a later event can try again.
            isInRandomConnect=false;
            Log.i(TAG, "doConnectRandom:ended_2");
            mm.setAllDeviceOffline();
            appListener.meshedDeviceUpdate();
            return false;
        }
    }

    /**
     * Used by doAddAllDeviceToMesh on a worker thread. Without a link, unmeshed devices are tried
     * strongest first until one connects, and the add command is sent to that device first. Adds
     * for all other unmeshed devices follow, and then the binding wait loop begins.
     */
    private void doConnectAndAddMesh(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start=MeshUtil.getNowMillis();
                MeshDevManager mm=MeshDevManager.getInstance();
                if(isBleConnected()==false) {
                    List<String> macList = new ArrayList<>();
                    DevBean devMaxRssi = mm.getMaxRssiInUnmeshedExceptMacList(macList);
                    Log.i(TAG,"doConnectAndAddMesh");
                    // The loop ends at the first unmeshed link that succeeds, or when no untried
                    // device is left: a null pick, or a pick that has already failed.
                    while (devMaxRssi != null && !MeshUtil.isInStrList(macList, devMaxRssi.getMac()) && doConnectBle(devMaxRssi.getMac(), false) == false) {
                        if(devMaxRssi!=null) {
                            macList.add(devMaxRssi.getMac());
                        }
                        devMaxRssi = mm.getMaxRssiInUnmeshedExceptMacList(macList);
                    }
                    // After the loop, a non-null pick that is not in the failed list is the device
                    // that connected.
                    if(devMaxRssi!=null && !MeshUtil.isInStrList(macList, devMaxRssi.getMac())) {
                        _sendAddToMeshCmd(devMaxRssi.getMac());
                        MeshUtil.msleep(500);
                    }
                }
                // Runs even when no unmeshed link was made, for example when a link already
                // existed.
                _doAddAllDeviceToMesh();
                MeshUtil.msleep(5000);
                // Every 5 s, the add is resent for each mac whose binding has not completed. It
                // calls addDeviceToMesh directly, so no second binding entry is created. It stops
                // when all are bound, after 20 minutes (20*60*1000 = 1200000 ms since start), or
                // once doStopAddDeviceToMesh sets startedAddToMesh to 0.
                while(!isAllBindingOK()){
                    List<String> macs=getUnbingMacList();
                    if(macs!=null&&macs.size()>0){
                        for(int i=0;i<macs.size();++i){
                            String mac=macs.get(i);
                            int naddr=AppConfig.getInstance().getNotusedNaddr(mac);
                            if(naddr>0&&naddr<=120){
                                mm.addDeviceToMesh(mac,naddr);
                            }
                        }
                    }
                    MeshUtil.msleep(5000);
                    if(MeshUtil.getNowMillis()-start>20*60*1000||startedAddToMesh==0) {
                        break;
                    }
                }
                // bindingEnd is set before the final report so that isBindingFinished agrees with
                // it. bindingOK("",true) is always sent, even when the loop stopped on the timeout
                // or the stop flag.
                bindingEnd=true;
                appListener.bindingOK("",true);
            }
        }).start();
    }

    /**
     * The strongest device among the chosen macs carries the link. The add is sent to it first,
     * then to each chosen mac that has no binding entry yet. If the pick is not a chosen mac, or
     * the connect fails, nothing is sent.
     */
    private void doConnectAndAddMesh(final List<String> macList){
        new Thread(new Runnable() {
            @Override
            public void run() {
                MeshDevManager mm=MeshDevManager.getInstance();
                // The link goes through the strongest of the chosen devices, and only they are added.
                List<String> others = mm.getUnmeshedMacList();
                others.removeAll(macList);
                DevBean devMaxRssi = mm.getMaxRssiInUnmeshedExceptMacList(others);
                Log.i(TAG,"doConnectAndAddMesh");
                if(devMaxRssi!=null&&MeshUtil.isInStrList(macList, devMaxRssi.getMac())&&doConnectBle(devMaxRssi.getMac(),false)){
                    _sendAddToMeshCmd(devMaxRssi.getMac());
                    for (int i = 0; i < macList.size(); ++i) {
                        if (!isInBinding(macList.get(i))) _sendAddToMeshCmd(macList.get(i));
                    }
                }else{
                    Log.i(TAG,"unmesh connect failed!");
                }
                // If some adds are still pending, bindingEnd lets meshedDeviceAdded report
                // finished when the last one completes. If none are pending, the finish is
                // reported here; this includes an empty binding list after a failed link.
                if(isAllBindingOK()==false){
                    bindingEnd=true;
                }else{
                    appListener.bindingOK("",true);
                }
            }
        }).start();
    }


    @Override
    public void doReconnect(){
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.disconnect();
    }
    @Override
    public void doCloseBle(){
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.doCloseBle();
    }

    @Override
    public void doGetDeviceList() {
        MeshDevManager mm=MeshDevManager.getInstance();
        Log.i(TAG,"doGetDeviceList");
        mm.getDeviceList(0,0);
    }


    /**
     * Start time of the current add-all run in seconds, or 0 when none is running. It also acts as
     * the stop flag for the retry loop in doConnectAndAddMesh.
     */
    long startedAddToMesh;
    /**
     * One entry for each mac an add was sent for in the current session; each doAdd*ToMesh call
     * replaces the list, and the synchronized methods below read and change it.
     */
    private List<Binding> bindingList=new ArrayList<>();
    /**
     * false while adds are still being sent, and true once they all have been, so completion is
     * reported only when both this is true and every entry is bound.
     */
    private boolean bindingEnd=true;
    class Binding{
        String mac;
        boolean state;
        Binding(String mac){
            this.mac=mac;
            this.state=false;
        }
    }
    /**
     * Marks the first unbound entry for mac and returns true only on that change. A repeated
     * report for the same mac, or a mac that is not tracked, returns false.
     */
    private synchronized boolean bindingOK(String mac){
        for(int i=0;i<bindingList.size();++i){
            Binding binding=bindingList.get(i);
            if(binding.mac.equals(mac)) {
                if(binding.state==false) {
                    binding.state = true;
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * An empty list counts as all bound.
     */
    synchronized boolean isAllBindingOK(){
        for(int i=0;i<bindingList.size();++i){
            Binding binding=bindingList.get(i);
            if(binding.state==false){
                return false;
            }
        }
        return true;
    }
    synchronized List<String> getUnbingMacList(){
        List<String> macList=new ArrayList<>();
        for(int i=0;i<bindingList.size();++i){
            Binding binding=bindingList.get(i);
            if(binding.state==false){
                macList.add(binding.mac);
            }
        }
        return macList;
    }
    /**
     * Example: two entries, one bound, with bindingEnd true gives false; after the second binds it
     * gives true. While bindingEnd is false it is false whatever the entries say.
     */
    synchronized boolean isBindingFinished(){
        if(!bindingEnd){
            return false;
        }else{
            for(int i=0;i<bindingList.size();++i){
                if(bindingList.get(i).state==false){
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Does not check for duplicates; callers use isInBinding or getUnAddMacList first.
     */
    private synchronized void addBinding(String mac){
        bindingList.add(new Binding(mac));
    }

    private synchronized boolean isInBinding(String mac){
        for(int i=0;i<bindingList.size();++i){
            if(bindingList.get(i).mac.equals(mac)){
                return true;
            }
        }
        return false;
    }

    /**
     * AppConfig chooses a free node address for the mac, and only addresses 1 to 120 are used. A
     * binding entry is added only when the command is sent, so a mac with no free address is
     * neither sent nor tracked.
     */
    private void _sendAddToMeshCmd(String mac){
        MeshDevManager mm=MeshDevManager.getInstance();
        int naddr=AppConfig.getInstance().getNotusedNaddr(mac);
        Log.i(TAG,"_sendAddToMeshCmd:mac="+mac+",naddr="+naddr);
        if(naddr>0&&naddr<=120){
            mm.addDeviceToMesh(mac,naddr);
            addBinding(mac);
        }
    }

    @Override
    public void doAddDeviceToMesh(String mac) {
        bindingList=new ArrayList<>();
        bindingEnd=false;
        if(isBleConnected()) {
            _sendAddToMeshCmd(mac);
            bindingEnd=true;
        }else{
            List<String> macList=new ArrayList<>();
            macList.add(mac);
            doConnectAndAddMesh(macList);
        }
    }

    @Override
    public void doAddDeviceToMesh(List<String> macList) {
        bindingList=new ArrayList<>();
        bindingEnd=false;
        if(isBleConnected()) {
            for (int i = 0; i < macList.size(); ++i) {
                _sendAddToMeshCmd(macList.get(i));
            }
            bindingEnd=true;
        }else{
            doConnectAndAddMesh(macList);
        }
    }

    @Override
    public void doAddAllDeviceToMesh() {
        bindingList=new ArrayList<>();
        bindingEnd=false;
        LogUtil.i(TAG,"doAddAllDeviceToMesh");
        startedAddToMesh=MeshUtil.getNowMillis()/1000;
        doConnectAndAddMesh();
    }

    @Override
    public void doStopAddDeviceToMesh(){
        LogUtil.i(TAG,"doStopAddDeviceToMesh");
        startedAddToMesh=0;
    }

    /**
     * While no add-all run is active, asks AppConfig whether the mac was added within the last
     * minute; during a run, whether it was added since that run's start.
     */
    public boolean hasDeviceAddedToMesh(String mac){
        if(startedAddToMesh==0) {
            return AppConfig.getInstance().isAddToMeshInOneMinute(mac);
        }else{
            return AppConfig.getInstance().hasDeviceAddedToMesh(mac,startedAddToMesh);
        }
    }

    public boolean isAddingDeviceToMesh(){
        return startedAddToMesh!=0;
    }

    @NotNull
    private List<String> getUnAddMacList() {
        MeshDevManager mm = MeshDevManager.getInstance();
        List<String> macList = mm.getUnmeshedMacList();
        List<String> unAddMacList=new ArrayList<>();
        for(int i=0;i<macList.size();++i){
            if(isInBinding(macList.get(i))==false){
                unAddMacList.add(macList.get(i));
            }
        }
        return unAddMacList;
    }

    private void _doAddAllDeviceToMesh() {
        List<String> unAddMacList=getUnAddMacList();

        // Re-reads the list after each pass and repeats until every unmeshed mac has a binding
        // entry, or a pass finds no free node address for any of them.
        while(unAddMacList!=null&&unAddMacList.size()>0) {
            // If a pass adds no entry, no mac got a free address, so the loop stops. For example,
            // with 3 macs where 2 get addresses, the list grows by 2; the next pass re-reads 1
            // mac, adds nothing, and the loop breaks.
            int bound=bindingList.size();
            for (int i = 0; i < unAddMacList.size(); ++i) {
                _sendAddToMeshCmd(unAddMacList.get(i));
            }
            if(bindingList.size()==bound) break;
            unAddMacList=getUnAddMacList();
        }
    }

    @Override
    public void doDelDeviceFromMesh(@NotNull List<String> macList) {
        MeshDevManager mm = MeshDevManager.getInstance();
        for (int i = 0; i < macList.size(); i++) {
            mm.delDeviceFromMesh(macList.get(i));
        }
    }

    @Override
    public void doDelDeviceFromMesh(String mac) {
        MeshDevManager mm = MeshDevManager.getInstance();
        DevBean dev=mm.findMeshedDevByMac(mac);
        if(dev!=null) {
            mm.delDeviceFromMesh(mac);
            AppConfig.getInstance().delDevNaddr(dev.getNaddr(), MeshUtil.getNowMillis() / 1000);
            MeshUtil.msleep(1000);
            if(dev.isConnected()){
                doReconnect();
            }
            appListener.meshedDeviceUpdate();
        }
    }

    @Override
    public List<AppConfig.GroupSave> getGroupList() {
        return AppConfig.getInstance().getGroupSaveList();
    }

    @Override
    public void doEditGroup(String gname,int gaddr, List<String> macList) {
        if(gaddr<0){
            gaddr=AppConfig.getInstance().getNotusedGaddr();
        }
        if(macList.size()>0) {
            AppConfig.getInstance().editGaddrMac(gname, gaddr, macList);
        }else{
            AppConfig.getInstance().delGaddr(gaddr);
        }

    }

    @Override
    public void doDelGroup(int gaddr) {
        AppConfig.getInstance().delGaddr(gaddr);
    }

    @Override
    public List<AppConfig.SceneSave> getSceneList() {
        return AppConfig.getInstance().getSceneSaveList();
    }

    @Override
    public void doEditScene(int saddr, List<String> macList) {
        MeshDevManager mm = MeshDevManager.getInstance();
        mm.editScene(saddr, macList);
        if(macList.size()>0){
            AppConfig.getInstance().editSaddrMac(saddr, macList);
        }else{
            AppConfig.getInstance().delSaddr(saddr);
        }

    }



    /**
     * Polls every 100 ms while an edit is pending. If the edit is still pending after the 21st
     * poll (about 2.1 s), it resends the add or delete once and exits. It also exits as soon as
     * addrCtrlRsp sets setSceneSaddr to 0.
     */
    private void startSceneTimeoutThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int times=0;
                while(setSceneSaddr!=0){
                    MeshUtil.msleep(100);
                    if(++times>20){
                        if(setSceneNaddr>0&&setSceneNaddr<=120) {
                            MeshDevManager mm = MeshDevManager.getInstance();
                            if (setSceneDel == false) {
                                mm.addScene(setSceneSaddr, setSceneNaddr);
                            } else {
                                mm.delScene(setSceneSaddr, setSceneNaddr);
                            }
                        }
                        break;
                    }
                }
                return;
            }
        }).start();
    }
    @Override
    public void doAddScene(int saddr, String mac) {
        MeshDevManager mm=MeshDevManager.getInstance();
        int naddr=mm.getNaddrByMac(mac);
        if(naddr>0&&naddr<=120) {
            setSceneSaddr=saddr;
            setSceneDel=false;
            setSceneNaddr=naddr;
            mm.addScene(saddr, naddr);
            startSceneTimeoutThread();
        }
    }

    @Override
    public void doDelScene(int saddr, String mac) {
        MeshDevManager mm=MeshDevManager.getInstance();
        int naddr=mm.getNaddrByMac(mac);
        if(naddr>0&&naddr<=120) {
            setSceneSaddr=saddr;
            setSceneDel=true;
            setSceneNaddr=naddr;
            mm.delScene(saddr, naddr);
            startSceneTimeoutThread();
        }
    }

    @Override
    public void doRestoreScene(int saddr) {
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.restoreScene(saddr);
    }

    @Override
    public void doDelScene(int saddr) {
        MeshDevManager.getInstance().editScene(saddr, null);
        AppConfig.getInstance().delSaddr(saddr);
    }

    @Override
    public void doSetLampOnoff(boolean isGroup, int desAddr, boolean onoff) {
        MeshDevManager mm=MeshDevManager.getInstance();
        if(!isGroup) {
            mm.setLampOnoff(isGroup, desAddr, onoff);
        }else{
            List<Integer> desAddrList= AppConfig.getInstance().getGroupAddrList(desAddr);
            if(desAddrList!=null&&desAddrList.size()>0) {
                doMultiSetLampOnoff(desAddrList, onoff);
            }
        }
    }

    @Override
    public void doMultiSetLampOnoff(List<Integer> desAddr, boolean onoff) {
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.setMultiLampOnoff(desAddr,onoff);
    }

    @Override
    public void doSetLampSwitch(boolean isGroup, int desAddr) {
        MeshDevManager mm=MeshDevManager.getInstance();
        if(!isGroup) {
            mm.setLampSwitch(isGroup, desAddr);
        }else{
            List<Integer> desAddrList= AppConfig.getInstance().getGroupAddrList(desAddr);
            if(desAddrList!=null&&desAddrList.size()>0) {
                doMultiSetLampSwitch(desAddrList);
            }
        }
    }

    @Override
    public void doMultiSetLampSwitch(List<Integer> desAddr) {
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.setMultiLampSwitch(desAddr);
    }

    @Override
    public void doSetLampLevel(boolean isGroup, int desAddr, int level) {
        MeshDevManager mm=MeshDevManager.getInstance();
        if(!isGroup) {
            mm.setLampLevel(isGroup, desAddr, level);
        }else{
            List<Integer> desAddrList= AppConfig.getInstance().getGroupAddrList(desAddr);
            if(desAddrList!=null&&desAddrList.size()>0) {
                doMultiSetLampLevel(desAddrList, level);
            }
        }
    }

    @Override
    public void doMultiSetLampLevel(List<Integer> desAddr, int level) {
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.setMultiLampLevel(desAddr,level);
    }

    @Override
    public void doSetLampColorTemperature(boolean isGroup, int desAddr, int colorTemp) {
        MeshDevManager mm=MeshDevManager.getInstance();
        if(!isGroup) {
            mm.setLampColorTemperature(isGroup, desAddr, colorTemp);
        }else{
            List<Integer> desAddrList= AppConfig.getInstance().getGroupAddrList(desAddr);
            if(desAddrList!=null&&desAddrList.size()>0) {
                doMultiSetLampColorTemperature(desAddrList, colorTemp);
            }
        }
    }

    @Override
    public void doMultiSetLampColorTemperature(List<Integer> desAddr, int colorTemp) {
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.setMultiLampColorTemperature(desAddr,colorTemp);
    }

    @Override
    public void doSetLampColor(boolean isGroup, int desAddr, int red,int green) {
        if(red+green<=1000) {
            MeshDevManager mm = MeshDevManager.getInstance();
            if (!isGroup) {
                mm.setLampColor(isGroup, desAddr,red,green);
            } else {
                List<Integer> desAddrList = AppConfig.getInstance().getGroupAddrList(desAddr);
                if (desAddrList != null && desAddrList.size() > 0) {
                    doMultiSetLampColor(desAddrList, red,green);
                }
            }
        }else{
            Log.i(TAG,"Color ERROR!");
        }
    }

    @Override
    public void doMultiSetLampColor(List<Integer> desAddr, int red,int green) {
        if(red+green<=1000) {
            MeshDevManager mm = MeshDevManager.getInstance();
            mm.setMultiLampColor(desAddr, red, green);
        }else{
            Log.i(TAG,"Color ERROR!");
        }
    }

    @Override
    public void doSetLampWightOnoff(boolean isGroup, int desAddr, boolean onoff) {
        MeshDevManager mm=MeshDevManager.getInstance();
        if(!isGroup) {
            mm.setLampWightOnoff(isGroup, desAddr, onoff);
        }else{
            List<Integer> desAddrList= AppConfig.getInstance().getGroupAddrList(desAddr);
            if(desAddrList!=null&&desAddrList.size()>0) {
                doMultiSetLampWightOnoff(desAddrList, onoff);
            }
        }
    }

    @Override
    public void doMultiSetLampWightOnoff(List<Integer> desAddr, boolean onoff) {
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.setMultiLampWightOnoff(desAddr,onoff);
    }

    @Override
    public void doSetLampWightSwitch(boolean isGroup, int desAddr) {
        MeshDevManager mm=MeshDevManager.getInstance();
        if(!isGroup) {
            mm.setLampWightSwitch(isGroup, desAddr);
        }else{
            List<Integer> desAddrList= AppConfig.getInstance().getGroupAddrList(desAddr);
            if(desAddrList!=null&&desAddrList.size()>0) {
                doMultiSetLampWightSwitch(desAddrList);
            }
        }
    }

    @Override
    public void doMultiSetLampWightSwitch(List<Integer> desAddr) {
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.setMultiLampWightSwitch(desAddr);
    }

    @Override
    public void doSetLampMode(boolean isGroup, int desAddr, int modeId, int speed) {
        MeshDevManager mm=MeshDevManager.getInstance();
        if(!isGroup) {
            mm.setLampMode(isGroup, desAddr,modeId, speed);
        }else{
            List<Integer> desAddrList= AppConfig.getInstance().getGroupAddrList(desAddr);
            if(desAddrList!=null&&desAddrList.size()>0) {
                doMultiSetLampMode(desAddrList, modeId, speed);
            }
        }
    }

    @Override
    public void doMultiSetLampMode(List<Integer> desAddr, int modeId, int speed) {
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.setMultiLampMode(desAddr, modeId, speed);
    }

    @Override
    public void doSetLampModeDiyColor(boolean isGroup, int desAddr, int red,int green) {
        if(red+green<=1000) {
            MeshDevManager mm = MeshDevManager.getInstance();
            if (!isGroup) {
                mm.setLampModeDiyColor(isGroup, desAddr, red, green);
            } else {
                List<Integer> desAddrList = AppConfig.getInstance().getGroupAddrList(desAddr);
                if (desAddrList != null && desAddrList.size() > 0) {
                    doMultiSetLampModeDiyColor(desAddrList, red, green);
                }
            }
        }else{
            Log.i(TAG,"Color ERROR!");
        }
    }

    @Override
    public void doMultiSetLampModeDiyColor(List<Integer> desAddr, int red,int green) {
        if(red+green<=1000) {
            MeshDevManager mm = MeshDevManager.getInstance();
            mm.setMultiLampModeDiyColor(desAddr, red, green);
        }else{
            Log.i(TAG,"Color ERROR!");
        }
    }

    @Override
    public void doSetLampTimer(boolean isGroup, int desAddr,int timeIdx,int ctrl,int hour,int min,boolean onoff,boolean repeat) {
        MeshDevManager mm=MeshDevManager.getInstance();
        // TIMERCTRL_DEL deletes the timer and any other value stores it. The last TimerBean
        // argument is false only for TIMERCTRL_DISABLE.
        if(ctrl==TIMERCTRL_DEL){
            setTimerDel=true;
        }else{
            setTimerDel=false;
        }
        if(!isGroup) {
            mm.setLampTimer(isGroup, desAddr, timeIdx, ctrl, hour, min, onoff, repeat);
            setTimerBean=new TimerBean(timeIdx,hour,min,repeat,onoff?1:0,ctrl!=TIMERCTRL_DISABLE);
            setTimerNaddr=desAddr;
        }
    }

    @Override
    public void doSetLampTimerLoadState(boolean isGroup, int desAddr,int timeIdx,int ctrl,int hour,int min,boolean repeat) {
        MeshDevManager mm=MeshDevManager.getInstance();
        if(ctrl==TIMERCTRL_DEL){
            setTimerDel=true;
        }else{
            setTimerDel=false;
        }
        if(!isGroup) {
            mm.setLampTimerLoadState(isGroup, desAddr, timeIdx, ctrl, hour, min, repeat);
            setTimerBean=new TimerBean(timeIdx,hour,min,repeat,2,ctrl!=TIMERCTRL_DISABLE);
            setTimerNaddr=desAddr;
        }
        //LAMP LOAD STATE
    }

    @Override
    public void doDelLampTimer(boolean isGroup, int desAddr,int timeIdx) {
        doSetLampTimer(isGroup,desAddr,timeIdx,TIMERCTRL_DEL,0,0,false,false);
    }

    @Override
    public void doEnableLampTimer(boolean isGroup, int desAddr,int timeIdx,boolean enable) {
        doSetLampTimer(isGroup,desAddr,timeIdx,enable?TIMERCTRL_ENABLE:TIMERCTRL_DISABLE,0,0,false,false);
        // The lamp keeps the timer's time, action and repeat, so the stored copy keeps them too.
        List<TimerBean> saved=AppConfig.getInstance().getTimersByMac(MeshDevManager.getInstance().getMacByNaddr(desAddr));
        for(int i=0;!isGroup&&saved!=null&&i<saved.size();++i){
            if(saved.get(i).getIdx()==timeIdx){
                setTimerBean.copy(saved.get(i));
                setTimerBean.setEndabled(enable);
            }
        }
    }

    @Override
    public void doGetLampTimer(int desAddr,int timeIdx) {
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.getLampTimer(desAddr,timeIdx);
    }

    @Override
    public void doBroadcastTime(long sec,int msec){
        MeshDevManager mm=MeshDevManager.getInstance();
        mm.broadcastTime(sec,msec);
    }

}
