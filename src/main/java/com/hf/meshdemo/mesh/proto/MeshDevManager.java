/*
 * Singleton that connects a BLE link to a lamp-mesh protocol. It keeps a meshed and an unmeshed
 * device list, fills them from the link's scan callbacks and from parsed replies, and packs app
 * requests into command bytes sent over the link. Received bytes go through onDataRecv into a
 * MeshProtoParse; its callbacks update the lists and notify the ProtoListener, and any reply bytes
 * the parser produces are sent back. A thread started by init runs a loop that broadcasts time
 * every 15 s, reports connect timeouts, drops an idle checked connection, and drives one managed
 * command with resends and a deadline. setProtoListener must run before the link reports events,
 * because most paths call the listener without a null check.
 */
package com.hf.meshdemo.mesh.proto;

import android.content.Context;
import android.util.Log;

import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.mesh.link.BleLinker;
import com.hf.meshdemo.mesh.link.OnLinkListener;
import com.hf.meshdemo.mesh.util.LogUtil;
import com.hf.meshdemo.mesh.util.MeshUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MeshDevManager implements OnLinkListener, Runnable {
    /**
     * Created once by init; getInstance returns null until then.
     */
    private static MeshDevManager instance = null;
    /**
     * Compared with the mesh id of each scanned meshed device, so only devices of this mesh enter
     * the meshed list; set by setMeshPara together with meshKey.
     */
    private int meshId;
    /**
     * Packed into add-device and connect-check commands.
     */
    private int meshKey;
    private static final String TAG = "MESH::"+MeshDevManager.class.getSimpleName();
    private BleLinker mBleLinker;
    private ProtoListener protoListener;
    /**
     * Entries are keyed by MAC. The callback paths look the MAC up before adding, so they refresh
     * an existing entry instead of adding a second one. loadDevListFromConfig adds without that
     * lookup.
     */
    private List<DevBean> meshedDeviceList = new ArrayList<>();
    /**
     * Devices seen by unmeshed scans or search replies. A MAC is taken out of this list when a
     * power-on report, MAC query reply, device-list reply or meshed scan puts it into the meshed
     * list.
     */
    private List<DevBean> unmeshedDeviceList = Collections.synchronizedList(new ArrayList<DevBean>());
    /**
     * Refreshed on connect, on a check reply and on every address-control reply. The run loop
     * disconnects when this is more than 35 s old while connectChecked is set.
     */
    private long lastRecvBleTime;
    private MeshProtoParse.MeshProtoParseCB protoParseCB = new MeshProtoParse.MeshProtoParseCB() {
        @Override
        public void searchDeviceRsp(String mac, int devType) {
            // Adds the device only if it is not yet listed as unmeshed and isMeshedDevLegal finds
            // no online meshed entry with a naddr in 1..120. A meshed device that is offline or
            // has no valid naddr can therefore show up here again.
            if((!isInList(unmeshedDeviceList, mac))&&(!isMeshedDevLegal(mac))) {
                DevBean dev = new DevBean(mac, devType, DevBean.RSSI_NOTUSED);
                LogUtil.i(TAG,"add unmeshed device:"+mac);
                unmeshedDeviceList.add(dev);
                protoListener.unmeshedDeviceUpdate();
            }
        }
        @Override
        public void devicePoweronReg(String mac, int devType, int naddr, long atime) {
            // The naddr-to-MAC mapping with its time is stored in AppConfig first, whether or not
            // the device is already known.
            AppConfig.getInstance().addDevNaddrMac(naddr, mac, atime);
            DevBean dev=findInList(meshedDeviceList, mac);
            // A new MAC moves from the unmeshed list into the meshed list, with one notification
            // for each list. For a known MAC only the naddr is refreshed and the listener is not
            // called.
            if(dev==null) {//add new
                dev=new DevBean(mac, devType, DevBean.RSSI_NOTUSED);
                meshedDeviceList.add(dev);
                DevBean tmp=findInList(unmeshedDeviceList, mac);
                if(tmp!=null) {
                    unmeshedDeviceList.remove(tmp);
                    protoListener.unmeshedDeviceUpdate();
                    Log.i(TAG,"devicePoweronReg:"+mac+",num="+unmeshedDeviceList.size());
                }
                protoListener.meshedDeviceAdded(mac);
            }else {
                dev.setNaddr(naddr);
            }
        }
        @Override
        public void delDeviceRsp(String mac, long atime) {
            DevBean dev=findInList(meshedDeviceList, mac);
            // The listener is called before the entry is removed, so during that call the device
            // can still be found by MAC.
            if(dev!=null) {//delete
                protoListener.meshedDeviceDeled(mac);
                meshedDeviceList.remove(dev);
            }
        }
        @Override
        public void macQueryRsp(String mac, int devType, int naddr, long atime) {
            DevBean dev=findInList(meshedDeviceList, mac);
            // Same as the power-on path, except that the new entry also gets its naddr right away.
            if(dev==null) {//add new
                dev=new DevBean(mac, devType, DevBean.RSSI_NOTUSED);
                dev.setNaddr(naddr);
                meshedDeviceList.add(dev);
                DevBean tmp = findInList(unmeshedDeviceList, mac);
                if (tmp != null) {//update list
                    LogUtil.i(TAG,"macQueryRsp:"+mac+",num="+unmeshedDeviceList.size());
                    unmeshedDeviceList.remove(tmp);
                    protoListener.unmeshedDeviceUpdate();
                }
                protoListener.meshedDeviceAdded(mac);
            }else {
                dev.setNaddr(naddr);
            }
        }
        @Override
        public void connectCheckRsp(String mac, long sec, int msec) {
            // Ending the check command stops its resends and keeps the run loop from reporting a
            // timeout. Setting connectChecked arms the 35 s idle disconnect in run.
            didMeshDevManCmdEnd(CMD_DOCHECK);
            protoListener.connectCheckRsp(mac, sec, msec);
            lastRecvBleTime=MeshUtil.getNowMillis();
            connectChecked=true;
        }
        @Override
        public void getDeviceListRsp(int total,@NotNull List<DevBean> devList) {
            Log.i(TAG,"devList Num="+devList.size()+" VS devSave Num="+AppConfig.getInstance().getDevSaveNumber());
            for(int index=0; index<devList.size(); index++) {
                DevBean dev=devList.get(index);
                //check meshed list
                DevBean dtmp=findInList(meshedDeviceList, dev.getMac());
                if(dtmp==null) {
                    LogUtil.i(TAG,"add meshed device_1:"+dev.getMac()+",onoff:"+dev.isOnoff()+",online:"+dev.isOnline());
                    meshedDeviceList.add(dev);
                    protoListener.meshedDeviceAdded(dev.getMac());
                }else {//onoff, online
                    LogUtil.i(TAG,"add meshed device_2:"+dev.getMac()+",onoff:"+dev.isOnoff()+",online:"+dev.isOnline());
                    dtmp.copy(dev);
                    protoListener.meshedDeviceAdded(dev.getMac());
                }
                //check unmeshed
                DevBean tmp=findInList(unmeshedDeviceList, dev.getMac());
                if(tmp!=null) {
                    unmeshedDeviceList.remove(tmp);
                    protoListener.unmeshedDeviceUpdate();
                    Log.i(TAG,"getDeviceListRsp:"+dev.getMac()+",num="+unmeshedDeviceList.size());
                }
            }
            //analysis rpl finished
            if((meshDevManCmd.finished==false) && (total <= getMeshedDevRecvedNum())) {//remote finished
                Log.i(TAG,"GetDeviceList End");
                didMeshDevManCmdEnd(CMD_DOGETLIST);
                final List<DevBean> mdList=getMeshedDeviceList();
                if(mdList!=null&&mdList.size()>0) {
                    // Runs off the callback thread because it sleeps. It walks a copy of the
                    // meshed list and asks each device not yet flagged as received for its own
                    // entry, one request every 200 ms. Each request is sent once and does not go
                    // through the managed command.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // query each device that has not reported yet
                            for(int i=0;i<mdList.size();i++) {
                                DevBean dev=mdList.get(i);
                                if(!dev.isRecved()) {
                                    MeshUtil.msleep(200);
                                    byte[] cmd=MeshProtoPack
                                            .cmdGetDeviceList(1,dev.getNaddr());
                                    mBleLinker.doSend(cmd, 1);
                                }
                            }
                        }
                    }).start();
                }
            }
            else {
                Log.i(TAG,"GetDeviceList rpl");
                didMeshDevManCmdRpl(CMD_DOGETLIST);
            }
        }
        @Override
        public void addrCtrlRsp(int cmdType, int saddr, boolean state, Object recvPara) {
            // Every control reply counts as link activity, which keeps the idle timer in run from
            // disconnecting.
            lastRecvBleTime=MeshUtil.getNowMillis();
            protoListener.addrCtrlRsp(cmdType, saddr, state, recvPara);
        }
    };

    /**
     * A new list that holds the same DevBean objects. Callers can add or remove items without
     * touching the manager's list, but changes to an entry are shared.
     */
    public List<DevBean> getMeshedDeviceList() {
        List<DevBean> devList=new ArrayList<>();
        for(int i=0;i<meshedDeviceList.size();i++) {
            devList.add(meshedDeviceList.get(i));
        }
        return devList;
    }
    /**
     * Returns -1 when the MAC is not in the meshed list.
     */
    public int getNaddrByMac(String mac) {
        DevBean dev = findInList(meshedDeviceList, mac);
        if(dev != null) {
            return dev.getNaddr();
        }
        return -1;
    }
    public void setAllDeviceOffline() {
        for(int i=0; i<meshedDeviceList.size(); i++) {
            DevBean dev=meshedDeviceList.get(i);
            dev.setOnline(false);
        }
    }
    /**
     * Counts meshed entries whose rssi is above RSSI_NOTUSED. checkScanTimeout resets rssi for
     * entries not seen lately, so this is the number recently scanned.
     */
    public int getMeshedDevCanConnectNum() {
        int num=0;
        for(int i=0;i<meshedDeviceList.size();i++) {
            DevBean dev=meshedDeviceList.get(i);
            if(dev.getRssi()> DevBean.RSSI_NOTUSED) {
                num++;
            }
        }
        return num;
    }
    /**
     * Returns the meshed entry with the highest scanned rssi. On a tie the earlier entry is kept,
     * because only a strictly greater rssi replaces it.
     */
    public DevBean getMaxRssiInMeshed() {
        DevBean dev = null;
        for(int i=0;i<meshedDeviceList.size();i++) {
            DevBean tmp=meshedDeviceList.get(i);
            // RSSI_NOTUSED marks an entry without a current scan, so it is never picked. The
            // result is null when no entry has a scanned rssi.
            if(tmp.getRssi() == DevBean.RSSI_NOTUSED) {
                continue;
            }
            if(dev == null) {
                dev = tmp;//init the max-rssi dev
            }else {
                if(dev.getRssi() < tmp.getRssi()) {
                    dev = tmp;
                }
            }
        }
        return dev;
    }
    /**
     * Like the version without arguments, but it also skips excluded MACs and any MAC that is
     * listed as unmeshed too.
     */
    public DevBean getMaxRssiInMeshed(List<String> exceptMacList) {
        DevBean dev = null;
        for(int i=0;i<meshedDeviceList.size();i++) {
            DevBean tmp=meshedDeviceList.get(i);
            if (MeshUtil.isInStrList(exceptMacList, tmp.getMac())) {
                continue;
            }
            if(isInList(unmeshedDeviceList, tmp.getMac())) {//filter exist in unmeshed list
                continue;
            }
            if(tmp.getRssi() == DevBean.RSSI_NOTUSED) {
                continue;
            }
            if(dev == null) {
                dev = tmp;//init the max-rssi dev
            }else {
                if(dev.getRssi() < tmp.getRssi()) {
                    dev = tmp;
                }
            }
        }
        return dev;
    }

    /**
     * Unknown MACs give -1, and only naddr values from 1 to 120 are kept. For example, MACs with
     * naddr 5, unknown and 130 give [5]. Dropped MACs are not reported to the caller.
     */
    public List<Integer> getNaddrListByMacList(List<String> macList) {
        List<Integer> naddrList=new ArrayList<>();
        if(macList!=null) {
            for(int i=0;i<macList.size();i++) {
                int naddr=getNaddrByMac(macList.get(i));
                if(naddr>0&&naddr<=120) {
                    naddrList.add(naddr);
                }
            }
        }
        return naddrList;
    }

    public DevBean findMeshedDevByMac(String mac) {
        for(int i=0;i<meshedDeviceList.size();i++) {
            DevBean dev=meshedDeviceList.get(i);
            if(dev.getMac().equals(mac)) {
                return dev;
            }
        }
        return null;
    }
    /**
     * Returns the MAC of the first meshed entry with this naddr, or null if there is none.
     */
    public String getMacByNaddr(int naddr) {
        for(int i=0;i<meshedDeviceList.size();i++) {
            DevBean dev=meshedDeviceList.get(i);
            if(dev.getNaddr()==naddr) {
                return dev.getMac();
            }
        }
        return null;
    }
    public List<DevBean> getUnmeshedDeviceList() {
        List<DevBean> devList=new ArrayList<>();
        for(int i=0;i<unmeshedDeviceList.size();i++) {
            devList.add(unmeshedDeviceList.get(i));
        }
        return devList;
    }
    public DevBean findUnmeshedDevByMac(String mac) {
        for(int i = 0; i<unmeshedDeviceList.size(); i++) {
            DevBean dev = unmeshedDeviceList.get(i);
            if(dev.getMac().equals(mac)) {
                return dev;
            }
        }
        return null;
    }
    public List<String> getUnmeshedMacList() {
        List<String> macList = new ArrayList<>();
        for(int i=0;i<unmeshedDeviceList.size();i++) {
            macList.add(unmeshedDeviceList.get(i).getMac());
        }
        return macList;
    }
    /**
     * Puts a new empty synchronized list in place of the old one instead of clearing it.
     */
    public void doCleanUnmeshedDev() {
        unmeshedDeviceList = Collections .synchronizedList(new ArrayList<DevBean>());
    }
    /**
     * Removes entries whose last scan is more than 20 s old. For example, scanTime 10 000 with now
     * 31 000 gives 30 000 < 31 000, so the entry is removed. The i-- step makes the loop look
     * again at the slot that the next entry has shifted into, so that entry is not skipped.
     */
    public void scanRemoveUnmeshedDev() {
        for(int i = 0; i<unmeshedDeviceList.size(); i++) {
            DevBean dev = unmeshedDeviceList.get(i);
            long now = MeshUtil.getNowMillis();
            if(dev.getScanTime() + 20*1000 < now) {
                unmeshedDeviceList.remove(i);
                i--;
            }
        }
    }
    /**
     * Returns the unmeshed entry with the highest scanned rssi, or null when all entries have
     * RSSI_NOTUSED or the list is empty.
     */
    public DevBean getMaxRssiInUnmeshed() {
        DevBean dev = null;
        Log.d(TAG,"getMaxRssiInUnmeshed::num="+unmeshedDeviceList.size());
        for(int i=0;i<unmeshedDeviceList.size();i++) {
            DevBean tmp=unmeshedDeviceList.get(i);
            Log.d(TAG,"getMaxRssiInUnmeshed::mac="+tmp.getMac()+",rssi="+tmp.getRssi());
            if(tmp.getRssi() == DevBean.RSSI_NOTUSED) {
                continue;
            }
            if(dev == null) {
                dev = tmp;//init the max-rssi dev
            }else {
                if(dev.getRssi() < tmp.getRssi()) {
                    dev = tmp;
                }
            }
        }
        return dev;
    }
    /**
     * Picks the strongest entry that is neither excluded nor unscanned. If none qualifies but the
     * list is not empty, it falls back to the first entry, even when that entry is excluded or has
     * RSSI_NOTUSED. For example, with [A excluded, B unscanned] the result is A. It returns null
     * only for an empty list.
     */
    public DevBean getMaxRssiInUnmeshedExceptMacList(List<String> exceptMacList) {
        DevBean dev = null;
        Log.d(TAG,"getMaxRssiInUnmeshedExceptMacList::num="+unmeshedDeviceList.size());
        for(int i=0; i < unmeshedDeviceList.size(); i++) {
            DevBean tmp=unmeshedDeviceList.get(i);
            Log.d(TAG,"getMaxRssiInUnmeshed_1::mac="+tmp.getMac()+",rssi="+tmp.getRssi() + ",i=" + i);
            if (MeshUtil.isInStrList(exceptMacList, tmp.getMac())) {
                continue;
            }
            if(tmp.getRssi() == DevBean.RSSI_NOTUSED) {
                continue;
            }
            if(dev == null) {
                dev = tmp;//init the max-rssi dev
            }else {
                if(dev.getRssi() < tmp.getRssi()) {
                    dev = tmp;
                }
            }
        }
        if(dev == null && unmeshedDeviceList.size() > 0) {
            dev = unmeshedDeviceList.get(0);
        }
        return dev;
    }
    private boolean isMacInList(@NotNull List<String> list, String mac) {
        for(int i=0; i < list.size(); i++) {
            String macTmp = list.get(i);
            if(macTmp.equals(mac)) {
                return true;
            }
        }
        return false;
    }
    /**
     * The opposite filter to the except variant: only MACs contained in macList are considered.
     * macList must not be null.
     */
    public DevBean getMaxRssiInUnmeshed(List<String> macList) {
        DevBean dev=null;
        for(int i=0;i<unmeshedDeviceList.size();i++) {
        DevBean tmp=unmeshedDeviceList.get(i);
        if(!isMacInList(macList, tmp.getMac())) {
            continue;
        }
            if(tmp.getRssi() == DevBean.RSSI_NOTUSED) {
                continue;
            }
            if(dev == null) {
                dev = tmp;//init the max-rssi dev
            }else {
                if(dev.getRssi() < tmp.getRssi()) {
                    dev = tmp;
                }
            }
        }
        return dev;
    }

    public void setProtoListener(ProtoListener protoListener) {
        this.protoListener = protoListener;
    }

    /**
     * The first call builds the singleton and starts its run loop on a new thread; later calls do
     * nothing.
     */
    public static void init(Context context) {
        if (instance == null) {
            Log.i(TAG,"AppManager Inited");
            instance = new MeshDevManager(context);
            new Thread(instance).start();
        }
    }
    @Contract(pure = true)
    @Nullable
    public static MeshDevManager getInstance() {
        if (instance == null) {
            return null;
        }
        return instance;
    }

    /**
     * Registering this object as the link listener is what routes scan, connect and data events
     * into the callbacks below.
     */
    private MeshDevManager(Context context) {
        mBleLinker = BleLinker.getInstance(context);
        mBleLinker.init();
        mBleLinker.setOnLinkListener(this);
    }

    public void setMeshPara(int meshId, int meshKey) {
        this.meshId = meshId;
        this.meshKey = meshKey;
    }

    /**
     * Rebuilds meshed entries from saved MAC and naddr pairs and skips entries marked deleted.
     */
    public void loadDevListFromConfig() {
        List<AppConfig.DevSave> dsList = AppConfig.getInstance().getDevSaveList();
        if(dsList != null && dsList.size() > 0) {
            for(int i=0;i<dsList.size();i++) {
                AppConfig.DevSave ds=dsList.get(i);
                if(ds.del) {
                    continue;
                }
                meshedDeviceList.add(new DevBean(ds.mac, ds.naddr));
            }
        }
    }
    private boolean isInList(@NotNull List<DevBean> list, String mac) {
        for(int i=0; i<list.size(); i++) {
            DevBean dev=list.get(i);
            if(dev.getMac().equals(mac)) {
                return true;
            }
        }
        return false;
    }
    /**
     * True only for a meshed entry with this MAC, a naddr from 1 to 120, and online set. The
     * search reply path uses it to keep such devices out of the unmeshed list.
     */
    private boolean isMeshedDevLegal(String mac) {
        for(int i=0; i<meshedDeviceList.size(); i++) {
            DevBean dev = meshedDeviceList.get(i);
            if((dev.getNaddr()<=0)||(dev.getNaddr()>120)) {
                continue;
            }
            if(!dev.getMac().equals(mac)) {
                continue;
            }
            if(dev.isOnline()==false) {
                continue;
            }
            return true;
        }
        return false;
    }
    /**
     * The number of meshed entries flagged as received; getDeviceListRsp compares it with the
     * reported total to decide whether the getlist command has ended.
     */
    private int getMeshedDevRecvedNum() {
        int num=0;
        for(int i=0;i<meshedDeviceList.size();i++) {
            DevBean dev=meshedDeviceList.get(i);
            if(dev.isRecved()) {
                num++;
            }
        }
        return num;
    }
    @Nullable
    private DevBean findInList(@NotNull List<DevBean> list, String mac) {
        for(int i=0;i<list.size();i++) {
            DevBean dev=list.get(i);
            if(dev.getMac().equals(mac)) {
                return dev;
            }
        }
        return null;
    }

    @Override
    public void onMeshDeviceScaned(String mac, int devType, int rssi, int meshId) {
        if(this.meshId==meshId) {
            DevBean dev=findInList(meshedDeviceList, mac);
            if(dev==null) {//add new device
                if(AppConfig.getInstance().isDeviceDeleted(mac)) {
                    return;
                }
                LogUtil.i(TAG, "MeshDev Scaned Add:"+ mac +"," +devType+","+rssi+","+meshId);
                meshedDeviceList.add(new DevBean(mac, devType, rssi));
                DevBean tmp=findInList(unmeshedDeviceList, mac);
                if(tmp!=null) {//update list
                    unmeshedDeviceList.remove(tmp);
                    protoListener.unmeshedDeviceUpdate();
                }
                protoListener.meshedDeviceAdded(mac);
            }else {//update rssi
                dev.setRssi(rssi);
                dev.setDevType(devType);
                protoListener.meshedDeviceAdded(mac);
            }
        }
    }

    @Override
    public void onUnmeshDeviceScaned(String mac, int devType, int rssi, int factoryId) {
        if(factoryId==AppConfig.getInstance().getFactoryId()) {
        DevBean dev=findInList(unmeshedDeviceList, mac);
        DevBean devTmp=findMeshedDevByMac(mac);
        if(devTmp!=null&&devTmp.isConnected()) {
            return;
        }
            if(AppManager.getInstance().hasDeviceAddedToMesh(mac)) {
                return;
            }
        if(devTmp == null) {
            LogUtil.i(TAG,"mac:"+mac+" is null!");
        }
        if(devTmp != null) {
            // An online meshed device that still advertises as unmeshed is asked for its entry
            // again, instead of being listed, when the link state value is 2 or more. The run loop
            // uses the same condition to decide on time broadcasts.
            if(devTmp.isOnline() && mBleLinker.getBleConnected()>=2) {
                //meshed dev rechecked
                byte[] cmd=MeshProtoPack
                        .cmdGetDeviceList(1,devTmp.getNaddr());
                mBleLinker.doSend(cmd, 1);
                return;
            }
        }
        if(dev==null) {
            LogUtil.i(TAG,"onUnmeshDeviceScaned:"+mac);
            unmeshedDeviceList.add(new DevBean(mac, devType, rssi));
            protoListener.unmeshedDeviceUpdate();
        }else {
            dev.setRssi(rssi);
        }
        //check meshed
        dev=findMeshedDevByMac(mac);
        if(dev!=null) {
            // Otherwise a meshed device that advertises as unmeshed and is not being added is
            // marked offline. The listener then gets a delete notice with a null MAC.
            if(dev.isOnline()&&!AppManager.getInstance().hasDeviceAddedToMesh(dev.getMac())) {
                dev.setOnline(false);
                protoListener.meshedDeviceDeled(null);
            }
        }
    }
    }

    @Override
    public void onBleConnected(String mac) {
        lastRecvBleTime=MeshUtil.getNowMillis();
        protoListener.bleConnected(mac);
    }

    @Override
    public void onBleDisconnected() {
        LogUtil.i(TAG, "Ble disconnected Msg");
        protoListener.bleDisconnected();
    }

    @Override
    public void onDataRecv(byte[] data) {
        // A new parser is built for each received buffer. After parse returns, any reply bytes it
        // collected are sent back over the link.
        MeshProtoParse proto = new MeshProtoParse(data);
        proto.parse(protoParseCB);
        byte[] rpl = proto.getDataSend();
        if(rpl!=null&&rpl.length>0) {
            mBleLinker.doSend(rpl, 1);
        }
    }

    public void scanDevices() {
        Log.i(TAG," Start Ble Scan!");
        mBleLinker.doScanBle();
    }

    public void stopBleScan() {
        Log.i(TAG," Stop Ble Scan!");
        mBleLinker.doStopScanBle();
    }

    /**
     * A meshed entry is never removed here: if it was not seen, its rssi is reset to RSSI_NOTUSED,
     * which makes it offline and excludes it from the max-rssi picks. Unscanned unmeshed entries
     * are removed, except while a device is being added to the mesh, when the unmeshed list is
     * left as it is. The i-- step keeps the next entry from being skipped.
     */
    public void checkScanTimeout() {
        for(int i=0;i<meshedDeviceList.size();i++) {
            DevBean dev=meshedDeviceList.get(i);
            if(!dev.checkScaned()) {
                dev.setRssi(DevBean.RSSI_NOTUSED);
            }
        }
        if (AppManager.getInstance().isAddingDeviceToMesh()) {
            return;
        }
        for (int i = 0; i < unmeshedDeviceList.size(); i++) {
            DevBean dev = unmeshedDeviceList.get(i);
            if (dev.checkScaned())
                continue;
            unmeshedDeviceList.remove(i);
            i--;
        }
    }

    /**
     * Returns true for an empty meshed list.
     */
    public boolean isAllDeviceOffline() {
        for(int i=0;i<meshedDeviceList.size();i++) {
            DevBean dev=meshedDeviceList.get(i);
            if(dev.getRssi()>DevBean.RSSI_NOTUSED) {
                return false;
            }
        }
        return true;
    }
    /**
     * A MAC missing from the meshed list counts as offline.
     */
    public boolean isDeviceOffline(String mac) {
        DevBean dev=findMeshedDevByMac(mac);
        if(dev==null) {
            return true;
        }
        if(dev.getRssi()<=DevBean.RSSI_NOTUSED) {
            return true;
        }
        return false;
    }
    /**
     * Stale unmeshed entries are pruned before the search broadcast, so search replies rebuild the
     * list through searchDeviceRsp.
     */
    public void doSearchDevices(int timeout) {
        scanRemoveUnmeshedDev();

        byte[] cmd = MeshProtoPack.cmdSearch();
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 1);
        }
    }
    /**
     * Clearing connectChecked disarms the idle disconnect until a new check reply arrives. The
     * meshed list is tried before the unmeshed list, and an entry is used only if its rssi is
     * above 10. The method returns false when neither list has such an entry.
     */
    public boolean doBleConnect(String mac) {
        connectChecked=false;
        DevBean dev = findInList(meshedDeviceList, mac);
        if(dev != null) {
            LogUtil.d(TAG, "doBleConnect:meshed dev:"+dev.getMac()+","+dev.getRssi());
        }else {
            LogUtil.d(TAG, "doBleConnect:"+mac+" is not found!");
        }
        if((dev!=null)&&(dev.getRssi()> 10)) {
            return mBleLinker.doConnect(dev.getMac());
        }
        dev = findInList(unmeshedDeviceList, mac);
        if(dev != null) {
            LogUtil.d(TAG, "doBleConnect:unmeshed dev="+dev+",rssi="+dev.getRssi());
        }
        if((dev!=null)&&(dev.getRssi()> 10)) {
            LogUtil.d(TAG, "doBleConnect:mac="+dev.getMac());
            return mBleLinker.doConnect(dev.getMac());
        }
        return false;
    }

    public void disconnect() {
        LogUtil.i(TAG, "do BLE disconnect!");
        mBleLinker.doDisconnect();
    }

    public void doCloseBle() {
        mBleLinker.doClose();
    }

    public void getDeviceList(int type, int naddr) {
        byte[] cmd=MeshProtoPack.cmdGetDeviceList(type,naddr);
        if(cmd!=null) {
            Log.i(TAG, "getDeviceList");
            // Only a request with address 0 goes through the managed getlist command with resend
            // and timeout; one for a single lamp is sent once.
            if(naddr==0) {
                doMeshManCmd(CMD_DOGETLIST, cmd);
            } else {
                mBleLinker.doSend(cmd, 1);
            }
        }
    }

    /**
     * Packs the add command with this manager's meshId and meshKey and the current time in
     * milliseconds. The command is sent three times 100 ms apart, so the caller is blocked for
     * about 200 ms.
     */
    public void addDeviceToMesh(String mac, int naddr) {
        LogUtil.i(TAG, "addDeviceToMesh:mac="+mac+",naddr="+naddr);
        long atime=MeshUtil.getNowMillis();
        byte[] cmd=MeshProtoPack.cmdAddDevice(mac, meshId, meshKey, atime, naddr);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 1);
            MeshUtil.msleep(100);
            mBleLinker.doSend(cmd, 1);
            MeshUtil.msleep(100);
            mBleLinker.doSend(cmd, 1);
        }else {
            Log.i(TAG, "addDeviceToMesh:cmd=null");
        }
    }
    /**
     * atime is multiplied by 1000 before packing, so it must be given in units 1000 times the
     * millisecond value; for example, 5 becomes 5000.
     */
    public void addDeviceToMesh(String mac, int naddr,long atime) {
        LogUtil.i(TAG, "addDeviceToMesh:mac="+mac+",naddr="+naddr);
        byte[] cmd=MeshProtoPack.cmdAddDevice(mac, meshId, meshKey, atime*1000, naddr);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 1);
            MeshUtil.msleep(100);
            mBleLinker.doSend(cmd, 1);
            MeshUtil.msleep(100);
            mBleLinker.doSend(cmd, 1);
        }else {
            Log.i(TAG, "addDeviceToMesh:cmd=null");
        }
    }
    /**
     * naddr is looked up first and is -1 for an unknown MAC. After the three sends and a 500 ms
     * wait, the entry is removed locally without waiting for delDeviceRsp, and no listener is
     * called on this path.
     */
    public void delDeviceFromMesh(String mac) {
        long atime=MeshUtil.getNowMillis();
        int naddr=getNaddrByMac(mac);
        byte[] cmd=MeshProtoPack.cmdDelDevice(mac, atime, naddr);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 1);
            MeshUtil.msleep(100);
            mBleLinker.doSend(cmd, 1);
            MeshUtil.msleep(100);
            mBleLinker.doSend(cmd, 1);
        }
        MeshUtil.msleep(500);
        DevBean dev=findMeshedDevByMac(mac);
        if(dev!=null) {
            meshedDeviceList.remove(dev);
        }
    }
    /**
     * Only sends the delete command. The local list changes only if a delete reply later reaches
     * delDeviceRsp. atime is multiplied by 1000, as in the matching add overload.
     */
    public void delDeviceFromMesh(int naddr,String mac,long atime) {
        byte[] cmd=MeshProtoPack.cmdDelDevice(mac, atime*1000, naddr);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 1);
            MeshUtil.msleep(100);
            mBleLinker.doSend(cmd, 1);
            MeshUtil.msleep(100);
            mBleLinker.doSend(cmd, 1);
        }
    }
    /**
     * The MACs go through getNaddrListByMacList before the bitmap is built, so unknown MACs and
     * out-of-range naddr values drop out silently. Group, scene and lamp commands pass 0 as the
     * second doSend argument, while mesh-management commands pass 1.
     */
    public void editGroup(int gaddr,List<String> macList) {
        List<Integer> naddrList=getNaddrListByMacList(macList);
        byte[] bitmap= MeshUtil.naddrBitmap(naddrList);
        byte[] cmd=MeshProtoPack.cmdEditGroup(gaddr, bitmap);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void editScene(int saddr,List<String> macList) {
        List<Integer> naddrList=getNaddrListByMacList(macList);
        byte[] bitmap= MeshUtil.naddrBitmap(naddrList);
        byte[] cmd=MeshProtoPack.cmdEditScene(saddr, bitmap);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }

    /**
     * Like the other scene and lamp setters: if packing returns null, nothing is sent and the
     * caller is not told.
     */
    public void addScene(int saddr,int naddr) {
        byte[] cmd=MeshProtoPack.cmdAddScene(saddr, naddr);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }

    public void delScene(int saddr,int naddr) {
        byte[] cmd=MeshProtoPack.cmdDelScene(saddr, naddr);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }

    public void restoreScene(int saddr) {
        byte[] cmd=MeshProtoPack.cmdRestoreScene(saddr);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    // on/off values: 1 on, 0 off, 2 switch
    public void setLampOnoff(boolean isGroup,int desAddr, boolean onoff) {
        byte[] cmd=MeshProtoPack
                .cmdLampOnoff(isGroup,desAddr,onoff?1:0);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setMultiLampOnoff(List<Integer> desAddr, boolean onoff) {
        byte[] cmd=MeshProtoPack
                .cmdMultiLampOnoff(desAddr,onoff?1:0);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setLampSwitch(boolean isGroup,int desAddr) {
        // Uses the same command as setLampOnoff with the switch value.
        byte[] cmd=MeshProtoPack.cmdLampOnoff(isGroup,desAddr,2);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setMultiLampSwitch(List<Integer> desAddr) {
        byte[] cmd=MeshProtoPack.cmdMultiLampOnoff(desAddr,2);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setLampLevel(boolean isGroup,int desAddr, int level) {
        byte[] cmd=MeshProtoPack.cmdLampLevel(isGroup,desAddr,level);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setMultiLampLevel(List<Integer> desAddr, int level) {
        byte[] cmd=MeshProtoPack.cmdMultiLampLevel(desAddr, level);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setLampColorTemperature(boolean isGroup,int desAddr, int colorTemp) {
        byte[] cmd=MeshProtoPack.cmdLampColorTemp(isGroup,desAddr,colorTemp);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setMultiLampColorTemperature(List<Integer> desAddr, int colorTemp) {
        byte[] cmd=MeshProtoPack.cmdMultiLampColorTemp(desAddr, colorTemp);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setLampColor(boolean isGroup,int desAddr, int red, int green) {
        byte[] cmd=MeshProtoPack.cmdLampColor(isGroup,desAddr,red,green);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setMultiLampColor(List<Integer> desAddr, int red, int green) {
        byte[] cmd=MeshProtoPack.cmdMultiLampColor(desAddr, red, green);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setLampWightOnoff(boolean isGroup,int desAddr, boolean onoff) {
        byte[] cmd=MeshProtoPack
                .cmdLampWightOnoff(isGroup,desAddr,onoff?1:0);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setMultiLampWightOnoff(List<Integer> desAddr, boolean onoff) {
        byte[] cmd=MeshProtoPack
                .cmdMultiLampWightOnoff(desAddr,onoff?1:0);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setLampWightSwitch(boolean isGroup,int desAddr) {
        byte[] cmd=MeshProtoPack.cmdLampWightOnoff(isGroup,desAddr,2);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setMultiLampWightSwitch(List<Integer> desAddr) {
        byte[] cmd=MeshProtoPack.cmdMultiLampWightOnoff(desAddr,2);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setLampMode(boolean isGroup,int desAddr, int modeId, int speed) {
        byte[] cmd=MeshProtoPack.cmdLampMode(isGroup,desAddr,modeId,speed);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setMultiLampMode(List<Integer> desAddr, int modeId, int speed) {
        byte[] cmd=MeshProtoPack.cmdMultiLampMode(desAddr, modeId, speed);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setLampModeDiyColor(boolean isGroup,int desAddr, int red, int green) {
        byte[] cmd=MeshProtoPack.cmdLampModeDiyColor(isGroup,desAddr,red,green);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setMultiLampModeDiyColor(List<Integer> desAddr, int red, int green) {
        byte[] cmd=MeshProtoPack.cmdMultiLampModeDiyColor(desAddr, red, green);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setLampTimer(boolean isGroup,int desAddr, int timeIdx,
                             int ctrl, int hour, int min, boolean onoff, boolean repeat) {
        byte[] cmd=MeshProtoPack.cmdLampSetTimer(isGroup,desAddr,timeIdx,ctrl,hour,min,
                onoff?1:0,repeat);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void setLampTimerLoadState(boolean isGroup,int desAddr, int timeIdx,
                                      int ctrl, int hour, int min, boolean repeat) {
        byte[] cmd=MeshProtoPack.cmdLampSetTimer(isGroup,desAddr,timeIdx,ctrl,hour,
                min,2,repeat);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    public void getLampTimer(int desAddr, int timeIdx) {
        byte[] cmd=MeshProtoPack.cmdLampGetTimer(desAddr,timeIdx);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 0);
        }
    }
    /**
     * Splits a millisecond clock into whole seconds and the remainder; for example, 12 345 ms
     * gives sec 12 and msec 345. Called every 15 s by run, and once before the first getlist send.
     */
    public void broadcastTime(long sec, int msec) {
        byte[] cmd=MeshProtoPack.cmdLampSyncTime(sec, msec);
        if(cmd!=null) {
            mBleLinker.doSend(cmd, 1);
        }
    }
    public void connectCheck(String mac, long sec, int msec) {
        Log.i(TAG, "connectCheck::"+mac+",sec="+String
                .format("%X", sec)+",msec="+String.format("%X", msec));
        // A check is started only for the MAC that the link is currently connected to; for any
        // other MAC the call does nothing.
        if(mBleLinker.getConnectMac().equals(mac)) {
            Log.i(TAG, "connectCheck::1");
            byte[] cmd=MeshProtoPack.cmdConnectCheck(meshKey, mac, sec, msec);
            if(cmd!=null) {
                Log.i(TAG, "connectCheck::2");
                doMeshManCmd(CMD_DOCHECK, cmd);
            }
        }
    }

    /**
     * Command names also select the timing in doMeshManCmd. The empty string marks the idle state,
     * which the constructor and setPara treat as finished.
     */
    public final static String CMD_DOCHECK="check";
    public final static String CMD_DOGETLIST="getlist";
    /**
     * Set by a check reply and cleared by doBleConnect. While it is set, run disconnects after 35
     * s with nothing received.
     */
    private boolean connectChecked=false;
    /**
     * State of the one managed command. timeout is the wait in ms per send, resend the maximum
     * value of sendNum at which resends still happen, and rlpTime the time of the last reply (0
     * while none has arrived). The whole command times out at timeout*(resend+1) after startTime.
     */
    class MeshManCmd {
        boolean finished;
        int timeout;
        int resend;
        long startTime;
        int sendNum;
        long lastSendTime;
        long rlpTime;
        String cmd;
        byte[] bcmd;
        MeshManCmd(@NotNull String cmd, int timeout,int resend,byte[] bcmd) {
            this.cmd=cmd;
            this.bcmd=bcmd;
            this.timeout=timeout;
            this.resend=resend;
            startTime = MeshUtil.getNowMillis();
            sendNum=0;
            rlpTime=0;
            lastSendTime=0;
            if (cmd.equals("")) {
                finished=true;
            }else {
                finished=false;
            }
        }
        /**
         * Restarts all counters and the clock, even when the same command is already running, so a
         * repeated request begins a new cycle of sends and timeout.
         */
        void setPara(@NotNull String cmd, int timeout,int resend,byte[] bcmd) {
            startTime=MeshUtil.getNowMillis();
            Log.i(TAG,"SetPara:"+cmd+",startTime="+startTime);
            this.cmd=cmd;
            this.bcmd=bcmd;
            this.timeout=timeout;
            this.resend=resend;
            sendNum=0;
            rlpTime=0;
            lastSendTime=0;
            if (cmd.equals("")) {
                finished=true;
            }else {
                finished=false;
            }
        }
        /**
         * A resend is due only while no reply has arrived, timeout is positive, sendNum is below
         * resend, and the last send is more than timeout ms old. For getlist (3000 ms, 3), sends
         * happen at about 0, 3 and 6 s, three in all.
         */
        boolean checkResend() {
            long now =MeshUtil.getNowMillis();
            if (rlpTime==0) {
                if((timeout>0)&&(sendNum<resend)&&(lastSendTime+timeout< now)) {
                    return true;
                }
            }
            return false;
        }
        /**
         * For getlist the deadline is 3000*(3+1) = 12 000 ms after startTime; for check it is
         * 10000*(0+1) = 10 000 ms, with no resends.
         */
        boolean checkTimeout() {
            long now= MeshUtil.getNowMillis();
            if (finished) {
                return false;
            }
            if((timeout>0)&&(startTime+timeout*(resend+1)< now)) {
                Log.i(TAG, "checkTimeout TRUE:cmd="+cmd+","+startTime+" vs "+now);
                return true;
            }else {
                return false;
            }
        }
        /**
         * Reads the outer meshDevManCmd field, which is never reassigned after creation and so is
         * this same object. Before the first getlist send, time is broadcast and the method waits
         * 200 ms.
         */
        void doSend() {
            if (meshDevManCmd.bcmd == null) {
                return;
            }
            Log.i(TAG, "meshDevManCmd:cmd=" + meshDevManCmd.cmd + ",sendNum=" + sendNum);
            if (meshDevManCmd.cmd.equals(CMD_DOGETLIST) &&(sendNum==0)) {
                Log.i(TAG, "meshDevManCmd:send broadcast time");
                long now=MeshUtil.getNowMillis();
                broadcastTime(now/1000, (int) (now %1000));
                MeshUtil.msleep(200);
            }
            mBleLinker.doSend(meshDevManCmd.bcmd, 1);
            sendNum++;
            lastSendTime= MeshUtil.getNowMillis();
            Log.i(TAG, "meshDevManCmd:send="+cmd);
        }
    }
    /**
     * The single command object also serves as the lock and the wait/notify monitor shared by the
     * run loop and the command methods.
     */
    private MeshManCmd meshDevManCmd=new MeshManCmd("", 0, 0, null);

    /**
     * Only check and getlist set up a new command; any other name leaves the current state
     * unchanged. notifyAll wakes the run loop from its one-second wait so the first send goes out
     * at once.
     */
    public void doMeshManCmd(@NotNull String cmd, byte[] bcmd) {
        synchronized (meshDevManCmd) {
            if (cmd.equals(CMD_DOCHECK)) {
                meshDevManCmd.setPara(cmd, 10000, 0, bcmd);
                meshDevManCmd.notifyAll();
            }else if (cmd.equals(CMD_DOGETLIST)) {
                meshDevManCmd.setPara(cmd, 3000, 3, bcmd);
                meshDevManCmd.notifyAll();
            }
        }
        Log.i(TAG, "meshDevManCmd:doMeshManCmd cmd="+cmd);
    }

    /**
     * Recording a reply stops further resends through checkResend, but the overall deadline still
     * applies until an end call. A name that does not match the running command is ignored.
     */
    public void didMeshDevManCmdRpl(String cmd) {
        synchronized (meshDevManCmd) {
            if(meshDevManCmd.cmd.equals(cmd)) {
                meshDevManCmd.rlpTime= MeshUtil.getNowMillis();
                Log.i(TAG, "didMeshDevManCmdRpl:cmd="+cmd);
            }
        }
    }
    /**
     * Also called from inside the run loop's synchronized block; Java locks are reentrant, so that
     * call does not block.
     */
    public void didMeshDevManCmdEnd(String cmd) {
        synchronized (meshDevManCmd) {
            if(meshDevManCmd.cmd.equals(cmd)) {
                meshDevManCmd.rlpTime= MeshUtil.getNowMillis();
                meshDevManCmd.finished=true;
                Log.i(TAG, "didMeshDevManCmdEnd:cmd="+cmd);
            }
        }
    }

    /**
     * Never returns: each pass does the periodic link checks, then advances the managed command,
     * then waits up to one second on the command monitor.
     */
    @Override
    public void run() {
        long lastScanTime = 0;

        while (true) {
            long now = MeshUtil.getNowMillis();
            // Runs every 15 s. With a link state value of 2 or more, time is broadcast; otherwise,
            // when the state is 0 and the link has been down for over 5 s, a disconnect is
            // reported, again on every 15 s pass while that lasts.
            if(lastScanTime+15*1000< now) {
                lastScanTime=now;
                if(mBleLinker.getBleConnected()>=2) {
                    broadcastTime(now/1000, (int) (now %1000));
                }else {
                    if(mBleLinker.getBleConnected()==0&& mBleLinker.getDisconnectTime() + 5*1000 < now) {
                        if (protoListener != null) {
                            LogUtil.i(TAG,"Ble Connect Timeout!!");
                            protoListener.bleDisconnected();
                        }
                    }
                }
            }
            // disconnect when nothing was received for too long
            if(connectChecked&& lastRecvBleTime+35000L < now) {
                LogUtil.i(TAG,"BLE RECV Timerout, do disconnect!");
                this.disconnect();
            }

            synchronized (meshDevManCmd) {
                if(meshDevManCmd!=null&&!meshDevManCmd.finished) {
                    // sendNum 0 means the command has not been sent since setPara, so the first
                    // send needs no resend check.
                    if((meshDevManCmd.sendNum==0)||(meshDevManCmd.checkResend())) {
                        meshDevManCmd.doSend();
                    }
                    if(meshDevManCmd.checkTimeout()) {
                        Log.i(TAG, "meshDevManCmd "+meshDevManCmd.cmd+" is Timeout");
                        didMeshDevManCmdEnd(meshDevManCmd.cmd);
                        // A check timeout reaches the listener through the same callback as a
                        // successful check, with an empty MAC and zero time.
                        if(meshDevManCmd.cmd.equals(CMD_DOCHECK)) {
                            protoListener.connectCheckRsp("", 0, 0);
                        }
                    }
                }
                try {
                    // wait releases the monitor, which lets doMeshManCmd and the reply handlers
                    // get in. The loop wakes on their notifyAll or after one second at most.
                    meshDevManCmd.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
