/*
 * Keeps the mesh settings and the locally saved device, group and scene records in one
 * process-wide object, storing each value as an int or a JSON string through
 * SharedPreferencesUtil. init must run first: it sets up the preference store, loads or creates
 * the mesh id, key and log MAC, and rebuilds the three lists from JSON. Each later edit changes an
 * in-memory list and then rewrites that list's whole JSON string. Network and group addresses are
 * handed out from 1 to 120, and a one-minute reservation list stops one address going to two
 * callers before anything is saved. addDevNaddrMac and delDevNaddr settle clashing updates by
 * comparing action times in seconds, and when the stored record is newer they ask MeshDevManager
 * to undo the incoming change on the mesh.
 */
package com.hf.meshdemo.mesh;

import android.content.Context;
import android.util.Log;

import com.hf.meshdemo.mesh.proto.MeshDevManager;
import com.hf.meshdemo.mesh.proto.TimerBean;
import com.hf.meshdemo.mesh.util.LogUtil;
import com.hf.meshdemo.mesh.util.MeshUtil;
import com.hf.meshdemo.mesh.util.SharedPreferencesUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    /**
     * Tag prefix shared by the Log and LogUtil calls below.
     */
    private static final String TAG="MESH::"+AppConfig.class.getSimpleName();
    /**
     * Created eagerly and the constructor is private, so getInstance always returns this one
     * object and every caller shares its fields and lists.
     */
    private static AppConfig instance=new AppConfig();
    /**
     * Generated values fall in 0..65534. init treats a stored 0 as unset, and didMeshShared keeps
     * only the low 16 bits of what it is given.
     */
    public int mMeshId;        //BT mesh id
    public int mMeshKey;        //BT mesh 添加入mesh网络的密钥
    /**
     * Default factory id, replaced in init only by a nonzero stored value.
     */
    private int factoryId =200;

    /**
     * 保存在本地的设备信息
     */
    private List<DevSave> devSaveList=new ArrayList<>();
    /**
     * Groups loaded from and saved to the "GroupSaveList" preference as a JSON array.
     */
    private List<GroupSave> groupSaveList =new ArrayList<>();
    /**
     * Scenes loaded from and saved to the "SceneSaveList" preference as a JSON array.
     */
    private List<SceneSave> sceneSaveList=new ArrayList<>();
    /**
     * Short-lived network address reservations (address, MAC, time in ms), held only in memory and
     * never written to preferences.
     */
    private List<TempUseNaddr> naddrTempUsed=new ArrayList<>();
    /**
     * Short-lived group address reservations (address, time in ms), also held only in memory.
     */
    private List<TempUseAddr> gaddrTempUsed=new ArrayList<>();

    private AppConfig() {}

    public int getFactoryId() {
        return factoryId;
    }

    public void setFactoryId(int factoryId) {
        // doClean wipes every stored key, including the device, group and scene JSON and the log
        // MAC, while the in-memory lists keep their entries until a later save rewrites the
        // matching key.
        doClean();
        this.factoryId = factoryId;
        SharedPreferencesUtil.keepShared("FACTORYID",factoryId);
        //随机数生成已加入的mesh网络的id 和 key 值 每次设置一个新的工厂码 随机数也重新生成
        mMeshId=(int)(Math.random()*65535);
        // The new id and key are stored after doClean. If they were stored before it, the clean
        // would erase them.
        SharedPreferencesUtil.keepShared("MESHID",mMeshId);
        mMeshKey=new SecureRandom().nextInt(65535);
        SharedPreferencesUtil.keepShared("MESHKEY",mMeshKey);
    }

    public void didMeshShared(int mid,int mkey) {
        // Masking keeps the low 16 bits, e.g. 0x12345 becomes 0x2345. The values are set before
        // doClean but written after it, so the clean cannot remove them. The factory id is written
        // back from memory unchanged.
        mMeshId=mid&0xffff;
        mMeshKey=mkey&0xffff;
        doClean();
        //双方都一样的 FACTORYID 不需要管它
        SharedPreferencesUtil.keepShared("FACTORYID",factoryId);
        SharedPreferencesUtil.keepShared("MESHID",mMeshId);
        SharedPreferencesUtil.keepShared("MESHKEY",mMeshKey);
    }


    public static AppConfig getInstance() {
        return instance;
    }



    /**
     * One named group: gaddr is its group address and macList holds the member MACs. It is an
     * inner class, so only code holding an AppConfig instance can build one.
     */
    public class GroupSave implements Comparable<GroupSave>{
        public String gName;
        public int gaddr;		//组号
        public List<String> macList;

        GroupSave(String name,int addr, List<String> macList){
            gName =name;
            gaddr=addr;
            this.macList=macList;
        }

        /**
         * Writes the keys gname, gaddr and macList, the same keys loadGroupSaveList reads. Returns
         * null if a put throws, and saveGroupSaveList then leaves that group out.
         */
        JSONObject toJson(){
            JSONObject jsnDev =new JSONObject();
            try {
                jsnDev.put("gname", gName);
                jsnDev.put("gaddr", gaddr);
                JSONArray jsnMacList=new JSONArray();
                for (int i = 0; i<macList.size(); i++){
                    jsnMacList.put(macList.get(i));
                }
                jsnDev.put("macList",jsnMacList);
                return jsnDev;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 按组地址从小到大排序
         */
        @Override
        public int compareTo(@NotNull GroupSave o) {
            // E.g. group 3 against group 7 gives -4, so 3 sorts first.
            return this.gaddr-o.gaddr;
        }
    }

    /**
     * One scene: its address and member MACs. Unlike GroupSave it has no name.
     */
    public class SceneSave {
        public int saddr;
        public List<String> macList;

        SceneSave(int addr, List<String> macList){
            saddr=addr;
            this.macList=macList;
        }

        /**
         * Writes saddr and macList, matching loadSceneSaveList. Returns null on a JSON error, and
         * the save then skips the scene.
         */
        JSONObject toJson(){
            JSONObject jsnDev =new JSONObject();
            try {
                jsnDev.put("saddr", saddr);
                JSONArray jsnMacList=new JSONArray();
                for (int i = 0; i<macList.size(); i++){
                    jsnMacList.put(macList.get(i));
                }
                jsnDev.put("macList",jsnMacList);
                return jsnDev;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Reservation of a network address for one MAC. The time is in ms, stamped at creation and
     * refreshed by getNaddrTempUsed.
     */
    class TempUseNaddr{
        int addr;
        String mac;
        long time;
        public TempUseNaddr(int addr, String mac){
            this.addr=addr;
            this.mac=mac;
            time= MeshUtil.getNowMillis();
        }
    }
    /**
     * Reservation of a group address. It carries no MAC, so it cannot be looked up by caller.
     */
    class TempUseAddr{
        int addr;
        long time;
        public TempUseAddr(int addr){
            this.addr=addr;
            time=MeshUtil.getNowMillis();
        }
    }

    public List<GroupSave> getGroupSaveList() {
        // Returns a new list holding the same GroupSave objects. Adding or removing entries does
        // not touch the stored list, but changing a returned group's fields does.
        List<GroupSave> list=new ArrayList<>();
        for (int i = 0; i< groupSaveList.size(); i++){
            list.add(groupSaveList.get(i));
        }
        return list;
    }

    public List<SceneSave> getSceneSaveList() {
        // New list over the same SceneSave objects, with the same sharing as getGroupSaveList.
        List<SceneSave> list=new ArrayList<>();
        for (int i = 0; i< sceneSaveList.size(); i++){
            list.add(sceneSaveList.get(i));
        }
        return list;
    }

    /**
     *  查询 场景地址saddr 包含的MAC列表
     */
    public List<String> getSceneMacList(int saddr){
        // Copies the member MACs. An unknown saddr gives an empty list, not null.
        List<String> macList=new ArrayList<>();
        SceneSave ss=findSceneSaveList(saddr);
        if (ss!=null){
            for (int i = 0; i<ss.macList.size(); i++){
                macList.add(ss.macList.get(i));
            }
        }
        return macList;
    }

    /**
     * 根据组地址 查询组内设备的网络地址列表
     * @param gaddr
     * @return
     */
    public List<Integer> getGroupAddrList(int gaddr){
        // Maps each member MAC to a network address through MeshDevManager and keeps only results
        // in 1..120. Returns null, not an empty list, when the group is unknown or has no members.
        // A group whose MACs all fall outside the range yields an empty list.
        MeshDevManager mm=MeshDevManager.getInstance();
        GroupSave gs= findGroupSaveList(gaddr);
        if (gs!=null && gs.macList!=null && gs.macList.size()>0){
            List<Integer> addrList=new ArrayList<>();
            for (int i = 0; i< gs.macList.size(); i++){
                int naddr=mm.getNaddrByMac(gs.macList.get(i));
                if (naddr>0 && naddr<=120) {
                    addrList.add(naddr);
                }
            }
            return addrList;
        }
        return null;
    }

    /**
     * Copy of the member MACs, or an empty list for an unknown group.
     */
    public List<String> getGroupMacList(int gaddr){
        GroupSave gs= findGroupSaveList(gaddr);
        List<String> macList=new ArrayList<>();
        if (gs!=null){
            for (int i = 0; i< gs.macList.size(); i++){
                macList.add(gs.macList.get(i));
            }
        }
        return macList;
    }

    /**
     * 初始化
     * @param context
     */
    public void init(Context context){
        // The preference store must be initialised before any query, so this step comes first.
        LogUtil.i(TAG,"AppConfig Inited");
        SharedPreferencesUtil.init(context);
        Integer tmp=SharedPreferencesUtil.queryIntValue("MESHID");
        // A missing or zero stored id counts as unset, so a new one is drawn and saved. A stored 0
        // is therefore never kept.
        if (tmp==null || tmp==0){
            mMeshId=(int)(Math.random()*65535);
            SharedPreferencesUtil.keepShared("MESHID",mMeshId);
        }else{
            mMeshId = tmp;
        }
        tmp=SharedPreferencesUtil.queryIntValue("MESHKEY");
        // The key follows the same rule: a missing or zero value is replaced with a new one from
        // SecureRandom.
        if (tmp==null || tmp==0){
            mMeshKey=new SecureRandom().nextInt(65535);
            SharedPreferencesUtil.keepShared("MESHKEY",mMeshKey);
        }else{
            mMeshKey = tmp;
        }
        Integer tmp1=SharedPreferencesUtil.queryIntValue("FACTORYID");
        // The factory id stays at 200 unless a nonzero value was stored.
        if (tmp1!=null && tmp1!=0){
            factoryId=tmp1;
        }
        String logMac= SharedPreferencesUtil.queryValue("LOGMAC");
        // The log MAC is created once, as a 12-length value from MeshUtil.createUUID, then saved
        // and reused on later starts.
        if (MeshUtil.isBlank(logMac)) {
            logMac= MeshUtil.createUUID(12);
            SharedPreferencesUtil.keepShared("LOGMAC",logMac);
        }
        LogUtil.getInstance().setLogMac(logMac);
        // Each loader replaces its list with a new one, so calling init again does not duplicate
        // entries.
        loadDevSaveList();
        loadGroupSaveList();
        loadSceneSaveList();
        Log.i(TAG,"LogMac:"+logMac);
        LogUtil.i(TAG,"MeshId="+mMeshId+",FactoryId="+factoryId);
        // From here on init only logs what was loaded: devices with their timers, then groups and
        // scenes as address followed by MACs.
        LogUtil.i(TAG,"DeviceList:");
        String str;
        for (int i=0; i< devSaveList.size();i++){
            DevSave ds= devSaveList.get(i);
            LogUtil.i(TAG,"\t"+ds.mac+","+ ds.naddr);
            TimerBean tb;
            if (ds.timerList!=null && ds.timerList.size()>0){
                for (int j=0;j<ds.timerList.size();j++){
                    tb=ds.timerList.get(j);
                    LogUtil.i(TAG,"\t\t"+tb.toString());
                }
            }
        }
        LogUtil.i(TAG,"GroupList:");
        for (int i = 0; i< groupSaveList.size(); i++){
            GroupSave gs= groupSaveList.get(i);
            str=""+gs.gaddr+"--";
            for (int j = 0; j< gs.macList.size(); j++){
                str=str+ gs.macList.get(j)+",";
            }
            LogUtil.i(TAG,"\t"+str);
        }
        LogUtil.i(TAG,"SceneList:");
        for (int i = 0; i< sceneSaveList.size(); i++){
            SceneSave ss= sceneSaveList.get(i);
            str=""+ss.saddr+"--";
            for (int j = 0; j< ss.macList.size(); j++){
                str=str+ ss.macList.get(j)+",";
            }
            LogUtil.i(TAG,"\t"+str);
        }
    }

    public String getLogMac(){
        // Reads storage on every call instead of keeping the value from init, so after doClean it
        // reflects the removed key.
        String logMac= SharedPreferencesUtil.queryValue("LOGMAC");
        return logMac;
    }

    /**
     * 清除本地保存的全部数据
     */
    public void doClean(){
        // Removes every stored key, including ids, key, log MAC and all list JSON. The fields and
        // lists in memory are left as they are.
        Log.i(TAG,"AppConfig doClean");
        SharedPreferencesUtil.deleteAllValue();
    }


    private void loadDevSaveList(){
        // Starts from an empty list, so an absent or blank preference leaves no devices.
        devSaveList=new ArrayList<>();
        String stmp= SharedPreferencesUtil.queryValue("DevSaveList");
        if (!MeshUtil.isBlank(stmp)) {
            JSONArray jsnDevList;
            try {
                jsnDevList = new JSONArray(stmp);
                DevSave dev;
                // Seconds, the same unit as actTime.
                long now= MeshUtil.getNowMillis()/1000;
                for (int i = 0; i<jsnDevList.length(); i++){
                    JSONObject jsnDev =jsnDevList.getJSONObject(i);
                    dev= DevSave.jsonParse(jsnDev);
                    // jsonParse returns null when mac or naddr is missing, and such entries are
                    // skipped.
                    if (dev!=null){
                        //已删除超过三天的设备不再加载
                        if (!dev.del||(now-dev.actTime)<259200){
                            devSaveList.add(dev);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private void loadGroupSaveList(){
        groupSaveList =new ArrayList<>();
        String stmp= SharedPreferencesUtil.queryValue("GroupSaveList");
        if (!MeshUtil.isBlank(stmp)) {
            JSONArray jsnDevList;
            try {
                jsnDevList = new JSONArray(stmp);
                GroupSave gs;
                for (int i = 0; i<jsnDevList.length(); i++){
                    JSONObject jsnDev =jsnDevList.getJSONObject(i);
                    int gaddr=jsnDev.getInt("gaddr");
                    // A group saved without gname is named after its address, e.g. gaddr 5 becomes
                    // "5".
                    String gname=gaddr+"";
                    if (jsnDev.has("gname")){
                        gname=jsnDev.getString("gname");
                    }
                    JSONArray jsnMacList=jsnDev.getJSONArray("macList");
                    List<String> macList=new ArrayList<>();
                    for (int j = 0; j<jsnMacList.length(); j++){
                       macList.add(jsnMacList.getString(j));
                    }
                    gs=new GroupSave(gname,gaddr,macList);
                    groupSaveList.add(gs);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private void loadSceneSaveList(){
        sceneSaveList=new ArrayList<>();
        String stmp= SharedPreferencesUtil.queryValue("SceneSaveList");
        if (!MeshUtil.isBlank(stmp)) {
            JSONArray jsnDevList;
            try {
                jsnDevList = new JSONArray(stmp);
                SceneSave ss;
                for (int i = 0; i<jsnDevList.length(); i++){
                    JSONObject jsnDev =jsnDevList.getJSONObject(i);
                    // saddr and macList are both required. A scene lacking either stops the load
                    // at that point.
                    int saddr=jsnDev.getInt("saddr");
                    JSONArray jsnMacList=jsnDev.getJSONArray("macList");
                    List<String> macList=new ArrayList<>();
                    for (int j = 0; j<jsnMacList.length(); j++){
                        macList.add(jsnMacList.getString(j));
                    }
                    ss=new SceneSave(saddr,macList);
                    sceneSaveList.add(ss);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //------------------------------------------------------------
    /**
     * 当前返回false代表naddr在一分钟内被占用
     * 返回true代表该naddr当前还未被占用
     * @param naddr
     * @return
     */
    private boolean checkNaddrTempUsed(int naddr){
        // Only the first reservation for naddr is checked. If it is under 60000 ms old the address
        // is blocked; otherwise that stale entry is removed and the address counts as free. The
        // method returns right after removing, so the shifted indexes are never read.
        for (int i = 0; i< naddrTempUsed.size(); i++){
            TempUseNaddr tu= naddrTempUsed.get(i);
            if (tu.addr ==naddr){
                if (MeshUtil.getNowMillis()-tu.time<60000L){
                    return false;
                }else{
                    naddrTempUsed.remove(i);
                    return true;
                }
            }
        }
        return true;
    }
    private void putNaddrTempUsed(int naddr,String mac){
        // Appends without checking for an existing entry with the same address or MAC.
        naddrTempUsed.add(new TempUseNaddr(naddr,mac));
    }
    /**
     * 返回该mac临时分配过的naddr 并刷新其占用时间
     * 该mac未临时分配过naddr 则返回-1
     */
    private int getNaddrTempUsed(String mac){
        // Matches the first entry with this MAC and refreshes its time even if it is over a minute
        // old, so a MAC that keeps asking keeps its address.
        for (int i = 0; i< naddrTempUsed.size(); i++){
            TempUseNaddr tu= naddrTempUsed.get(i);
            if (tu.mac.equals(mac)){
                tu.time= MeshUtil.getNowMillis();
                return  tu.addr;
            }
        }
        return -1;
    }
    /**
     * 在已存的设备列表中查找设备删除状态为true的且是删除时间最早 那个节点
     * 找到则从列表中移除并返回该节点
     * 未找到则为null
     */
    private DevSave findEarlistDeleted(){
        // Picks the deleted record with the smallest actTime, and on a tie the first one found. It
        // is removed from memory only and leaves storage at the next saveDevSaveList.
        DevSave devDel=null;
        for (int i = 0; i<devSaveList.size(); i++){
            DevSave ds= devSaveList.get(i);
            if (ds.del){
                if (devDel==null){
                    devDel=ds;
                }else{
                    if (devDel.actTime>ds.actTime){
                        devDel=ds;
                    }
                }
            }
        }
        if (devDel!=null){
            devSaveList.remove(devDel);
        }
        return  devDel;
    }
    //查询该MAC设备保存的定时器列表
    public List<TimerBean> getTimersByMac(String mac){
        // Returns the record's own timer list, so changes by the caller alter the record. Returns
        // null for an unknown MAC.
        DevSave ds=findDevSaveListByMac(mac);
        if (ds!=null){
            return ds.timerList;
        }
        return null;
    }

    //查找一个未使用的naddr
    public int getNotusedNaddr(String mac){
        // Tries four sources in order: the saved record for this MAC (even one flagged deleted),
        // this MAC's reservation, the lowest address in 1..120 that is neither saved nor reserved
        // within a minute, and finally the oldest deleted record. If all fail it returns -1. E.g.
        // with 1 and 2 saved and 3 reserved 20 s ago by another MAC, it returns 4 and reserves 4
        // for this MAC.
        Log.i(TAG,"getNotusedNaddr:devSaveList num="+devSaveList.size());
        //MAC已经存在 不用分配新的naddr
        DevSave dev = findDevSaveListByMac(mac);
        if (dev!=null){
            return dev.naddr;
        }
        //mac曾经临时分配过naddr 则返回已有naddr
        int naddr=getNaddrTempUsed(mac);
        // The range test also rejects the -1 that getNaddrTempUsed returns on a miss.
        if (naddr>0 && naddr <= 120) return naddr;
        for (int i=1; i<= 120;i++){
            DevSave ds=findDevSaveList(i);
            if (ds==null && checkNaddrTempUsed(i)){
                putNaddrTempUsed(i,mac);
                return i;
            }
        }
        // Only reached when every address 1..120 is saved or reserved. The recycled address is
        // reserved for this MAC so the next caller cannot take it within the minute.
        dev = findEarlistDeleted();
        if (dev!=null) {
            putNaddrTempUsed(dev.naddr,mac);
            return dev.naddr;
        }
        return -1;
    }
    /**
     * 保存到本地数据里
     */
    private void saveDevSaveList(){
        // Rewrites the whole device array each time. A record whose toJson returns null is left
        // out of the stored string.
        JSONArray jsnDsList=new JSONArray();
        for (int i = 0; i<devSaveList.size(); i++){
            JSONObject jsnDs= devSaveList.get(i).toJson();
            if (jsnDs!=null){
                jsnDsList.put(jsnDs);
            }
        }
        Log.i(TAG,"saveDevSaveList:"+jsnDsList.toString());
        SharedPreferencesUtil.keepShared("DevSaveList",jsnDsList.toString());
    }

    /**
     * 根据逻辑地址 查找SAVE信息
     */
    @Nullable
    private DevSave findDevSaveList(int naddr){
        // Matches live and deleted records alike and returns the first with this address.
        for (int i = 0; i< devSaveList.size(); i++){
            DevSave ds= devSaveList.get(i);
            if (ds.naddr==naddr) return ds;
        }
        return null;
    }
    /**
     * 根据MAC 查找SAVE信息
     */
    private DevSave findDevSaveListByMac(String mac){
        // Also matches records flagged deleted, so callers check del where it matters.
        for (int i = 0; i< devSaveList.size(); i++){
            DevSave ds= devSaveList.get(i);
            if (ds.mac.equals(mac)) return ds;
        }
        return null;
    }

    /**
     * Returns 0 for an unknown MAC. Like findDevSaveListByMac, it also returns the address of a
     * deleted record.
     */
    public int getDevNaddrByMac(String mac){
        for (int i = 0; i< devSaveList.size(); i++){
            DevSave ds= devSaveList.get(i);
            if (ds.mac.equals(mac)) return ds.naddr;
        }
        return 0;
    }

    /**
     * 增加 或更新后保存    atime防止多次增加更新后产生混淆,即 其中一次更新将更新结果覆盖后面的更新
     */
    public boolean addDevNaddrMac(int naddr,String mac,long atime){
        // Addresses outside 1..120 are refused before any lookup or change.
        if (naddr<=0 || naddr> 120) return false;
        // atime is in seconds; 0 means now.
        if (atime==0) atime=MeshUtil.getNowMillis()/1000;
        MeshDevManager mm=MeshDevManager.getInstance();
        DevSave ds=findDevSaveListByMac(mac);
        // First case: the MAC is saved under a different address. If that record is live and
        // newer, the incoming pairing loses and the device is removed from the mesh at the new
        // address. Otherwise the old record is dropped and saved at once, before the address check
        // below.
        if (ds!=null && ds.naddr!=naddr){	//mac已经存在 且 naddr发生了改变
            if (!ds.del && ds.actTime>atime){	//已保存的记录更新 删除本次的naddr
                LogUtil.i(TAG,"addDevNaddrMac_1 del MAC:"+mac+",atime:"+ds.actTime+" vs "+atime);
                mm.delDeviceFromMesh(naddr,mac, MeshUtil.getNowMillis()/1000);
                return false;
            }else{
                devSaveList.remove(ds);
                saveDevSaveList();
            }
        }
        // Second case: the address is free, so a new live record is added with atime.
        ds=findDevSaveList(naddr);
        if (ds==null){
            Log.i(TAG,"Add Device_1:"+atime);
            devSaveList.add(new DevSave(mac,naddr,atime,false));
        }else{
            // Third case: the address belongs to another MAC. If that owner is live and newer, the
            // new device is removed; after a 500 ms pause the owner is added back with its own
            // time. Otherwise the new MAC takes over the address.
            if (!ds.mac.equals(mac)){	//naddr已存在 但MAC不一样
                if (!ds.del && ds.actTime>atime){	//已保存的记录更新 删除本次的设备 并恢复ds
                    LogUtil.i(TAG,"addDevNaddrMac_2 del MAC:"+mac+",atime:"+ds.actTime+" vs "+atime);
                    mm.delDeviceFromMesh(naddr,mac, MeshUtil.getNowMillis()/1000);
                    MeshUtil.msleep(500);
                    mm.addDeviceToMesh(ds.mac,naddr,ds.actTime);
                    return false;
                }else{
                    devSaveList.remove(ds);
                    Log.i(TAG,"Add Device_2:"+atime);
                    devSaveList.add(new DevSave(mac,naddr,atime,false));
                }
            }else{
                // Fourth case: same MAC and address on a live record. Its time only moves forward:
                // stored 1000 with atime 1200 becomes 1200, while atime 900 leaves 1000. Both
                // return true.
                if (!ds.del){
                    if (ds.actTime<atime){
                        ds.actTime=atime;
                        saveDevSaveList();
                    }
                    return true;
                }
                // On a deleted record, a deletion time later than atime means the delete wins, so
                // the device is removed again using that deletion time. Otherwise the record is
                // revived with atime.
                if (ds.actTime>atime){		//说明在另外一个地方已被操作删除
                    LogUtil.i(TAG,"addDevNaddrMac_3 del MAC:"+mac+",atime:"+ds.actTime+" vs "+atime);
                    mm.delDeviceFromMesh(naddr,mac,ds.actTime);
                    return false;
                }else{
                    ds.del=false;
                    ds.actTime=atime;
                }
            }
        }
        // Stores any record that was added, replaced or revived above.
        saveDevSaveList();
        return true;
    }
    public void delDevNaddr(int naddr,long atime){
        // Out-of-range addresses are ignored and nothing is saved.
        if (naddr<=0 || naddr> 120) return ;
        LogUtil.i(TAG,"delDevNaddr_1:naddr="+naddr);
        DevSave ds=findDevSaveList(naddr);
        // For an unknown or already deleted address, returns without touching storage.
        if (ds==null || ds.del){
            LogUtil.i(TAG,"delDevNaddr_2:naddr="+naddr);
            return;}
        // A stored time later than atime makes this delete stale: the device is added back to the
        // mesh with its own time and the record stays live. E.g. with actTime 2000, atime 1500
        // re-adds the device, while atime 2500 marks it deleted at 2500.
        if (ds.actTime>0 && ds.actTime>atime) {
            MeshDevManager mm = MeshDevManager.getInstance();
            mm.addDeviceToMesh(ds.mac,naddr,ds.actTime);
            LogUtil.i(TAG, "delDevNaddr_3:naddr=" + naddr + "atime:" + ds.actTime + " VS " + atime);
        }else {
            // The record is kept as a deleted marker with the delete time, so later adds can be
            // compared against it and loadDevSaveList can drop it after three days. The MAC is
            // also removed from every group and scene.
            ds.del=true;
            ds.actTime=atime;
            delFromGroup(ds.mac);
            delFromScene(ds.mac);
            LogUtil.i(TAG, "delDevNaddr_4:naddr=" + naddr + ",atime=" + atime);
        }
        // Runs in both branches, including the re-add, where the record is unchanged.
        saveDevSaveList();
    }
    public boolean isDeviceDeleted(String mac){
        // Returns false for an unknown MAC.
        DevSave ds=findDevSaveListByMac(mac);
        if (ds!=null && ds.del) return true;
        return false;
    }
    private void delFromGroup(String mac){
        // Removes the first match of mac from each group and drops any group left empty. i-- makes
        // the next pass look at the group that moved into the removed slot. The group JSON is
        // always rewritten.
        for (int i = 0; i< groupSaveList.size(); i++){
            GroupSave gs= groupSaveList.get(i);
            List<String> macList= gs.macList;
            for (int j = 0; j<macList.size(); j++){
                if (macList.get(j).equals(mac)){
                    macList.remove(j);
                    if (macList.size()<=0){
                        groupSaveList.remove(i);
                        i--;
                    }
                    break;
                }
            }
        }
        saveGroupSaveList();
    }
    private void delFromScene(String mac){
        // Same as delFromGroup for scenes: remove the first match, drop scenes left empty, then
        // rewrite the scene JSON.
        for (int i = 0; i< sceneSaveList.size(); i++){
            SceneSave ss= sceneSaveList.get(i);
            List<String> macList= ss.macList;
            for (int j = 0; j<macList.size(); j++){
                if (macList.get(j).equals(mac)){
                    macList.remove(j);
                    if (macList.size()<=0){
                        sceneSaveList.remove(i);
                        i--;
                    }
                    break;
                }
            }
        }
        saveSceneSaveList();
    }

    public int getDevSaveNumber(){
        return devSaveList.size();
    }
    public List<DevSave> getDevSaveList(){
        // Returns the stored list itself. A caller's change alters memory but is not saved until a
        // method here calls saveDevSaveList.
        return devSaveList;
    }
    public List<DevSave> getDevSaveListTimeout(){
        // Filters only on the deleted flag, returning a new list of live records; actTime is not
        // checked.
        List<DevSave> list=new ArrayList<>();
        for (int i = 0; i<devSaveList.size(); i++){
            DevSave ds = devSaveList.get(i);
            if (!ds.del) list.add(ds);
        }
        return list;
    }

    //------------------------------------------------------------
    /**
     * 当前返回false代表gaddr在一分钟内被占用
     * 返回true代表该gaddr当前还未被占用
     * @param gaddr
     * @return
     */
    private boolean checkGaddrTempUsed(int gaddr){
        // Same rule as checkNaddrTempUsed: a reservation under 60000 ms old blocks the group
        // address, and a stale one is removed and the address freed.
        for (int i = 0; i< gaddrTempUsed.size(); i++){
            TempUseAddr tu= gaddrTempUsed.get(i);
            if (tu.addr ==gaddr){
                if (MeshUtil.getNowMillis()-tu.time<60000L){
                    return false;
                }else{
                    gaddrTempUsed.remove(i);
                    return true;
                }
            }
        }
        return true;
    }
    private void putGaddrTempUsed(int gaddr){
        gaddrTempUsed.add(new TempUseAddr(gaddr));
    }
    /**
     * 查找一个未使用的组地址 没有则返回-1
     */
    public int getNotusedGaddr(){
        // Returns the lowest group address in 1..120 that has no saved group and no reservation
        // within a minute, and reserves it. Returns -1 when none is left.
        Log.i(TAG,"getNotusedGaddr:devSaveList num="+devSaveList.size());
        for (int i=1; i<= 120;i++){
            GroupSave gs= findGroupSaveList(i);
            if (gs==null && checkGaddrTempUsed(i)){
                putGaddrTempUsed(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * 根据组地址 查找SAVE信息
     */
    @Nullable
    private GroupSave findGroupSaveList(int gaddr){
        // Returns the first group with this address, or null.
        for (int i = 0; i< groupSaveList.size(); i++){
            if (groupSaveList.get(i).gaddr ==gaddr) return groupSaveList.get(i);
        }
        return null;
    }
    /**
     * 保存到本地数据里
     */
    private void saveGroupSaveList(){
        // Rewrites the whole group array. Groups whose toJson fails are left out.
        JSONArray jsnDsList=new JSONArray();
        for (int i = 0; i< groupSaveList.size(); i++){
            JSONObject jsnDs= groupSaveList.get(i).toJson();
            if (jsnDs!=null){
                jsnDsList.put(jsnDs);
            }
        }
        SharedPreferencesUtil.keepShared("GroupSaveList",jsnDsList.toString());
    }

    /**
     * 当前 组地址gaddr 的所有灯为macList
     * @param gaddr
     * @param macList
     */
    public void editGaddrMac(String gname,int gaddr,List<String> macList){
        // Adds the group or replaces its name and members. It keeps the caller's list object
        // itself, so later changes to that list change the group. An empty list still creates a
        // group, unlike editSaddrMac.
        GroupSave gs=findGroupSaveList(gaddr);
        if (gs==null){
            groupSaveList.add(new GroupSave(gname,gaddr,macList));
        }else{
            gs.gName=gname;
            gs.macList=macList;
        }
        saveGroupSaveList();
    }

    public void delGaddr(int gaddr){
        // Saves only when the group was found.
        GroupSave gs=findGroupSaveList(gaddr);
        if (gs!=null) {
            groupSaveList.remove(gs);
            saveGroupSaveList();
        }
    }

    @Nullable
    private SceneSave findSceneSaveList(int saddr){
        // Returns the first scene with this address, or null.
        for (int i = 0; i<sceneSaveList.size(); i++){
            if (sceneSaveList.get(i).saddr==saddr) return sceneSaveList.get(i);
        }
        return null;
    }
    private void saveSceneSaveList(){
        // Rewrites the whole scene array, skipping entries whose toJson fails.
        JSONArray jsnSsList=new JSONArray();
        for (int i = 0; i<sceneSaveList.size(); i++){
            JSONObject jsnSs= sceneSaveList.get(i).toJson();
            if (jsnSs!=null){
                jsnSsList.put(jsnSs);
            }
        }
        SharedPreferencesUtil.keepShared("SceneSaveList",jsnSsList.toString());
    }

    public void editSaddrMac(int saddr,List<String> macList){
        // A new scene is created only for a non-empty list. An existing scene takes the list even
        // when it is empty, and is then kept with no members. Storage is rewritten in every case.
        SceneSave ss=findSceneSaveList(saddr);
        if (ss==null && macList.size()>0){
            sceneSaveList.add(new SceneSave(saddr,macList));
        }else if (ss!=null){
            ss.macList=macList;
        }
        saveSceneSaveList();
    }

    /**
     * 将MAC加入到当前的场景中
     * @param saddr
     * @param mac
     */
    public void addSaddrMac(int saddr,String mac){
        // Appends without a duplicate check, so adding the same MAC twice lists it twice. A
        // missing scene is created with this single MAC.
        SceneSave ss=findSceneSaveList(saddr);
        if (ss==null){
            List<String> macList=new ArrayList<>();
            macList.add(mac);
            sceneSaveList.add(new SceneSave(saddr,macList));
        }else if (ss!=null){
            ss.macList.add(mac);
        }
        saveSceneSaveList();
    }

    public void delSaddrMac(int saddr,String mac){
        // Removes the first equal MAC and drops the scene once it is empty. Storage is rewritten
        // even when the scene is unknown.
        SceneSave ss=findSceneSaveList(saddr);
        if (ss!=null){
            ss.macList.remove(mac);
            if (ss.macList.size()<=0){
                sceneSaveList.remove(ss);
            }
        }
        saveSceneSaveList();
    }

    public void delSaddr(int saddr){
        // Saves only when the scene was found.
        SceneSave ss=findSceneSaveList(saddr);
        if (ss!=null){
            sceneSaveList.remove(ss);
            saveSceneSaveList();
        }
    }

    /**
     * 增加定时器
     * @param mac
     * @param tb
     */
    public void addTimer(String mac, TimerBean tb){
        // Does nothing for an unknown MAC. DevSave.addTimer decides whether the timer is added,
        // updated or ignored, and the device list is saved in every case where the record exists.
        DevSave dev=findDevSaveListByMac(mac);
        if (dev!=null){
            Log.i(TAG,"to add Timer");
            dev.addTimer(tb);
            saveDevSaveList();
        }
    }

    /**
     * 删除定时器
     * @param mac
     * @param idx
     */
    public void delTimer(String mac, int idx){
        // Saves whenever the device exists, even if no timer had that index.
        DevSave dev=findDevSaveListByMac(mac);
        if (dev!=null){
            dev.delTimer(idx);
            saveDevSaveList();
        }
    }

    /**
     * 判断是否一分钟内 已将MAC设备添加入mesh中
     * MAC存在 且 添加时间在一分钟内 则返回true 否则false
     * @param mac
     * @return
     */
    public boolean isAddToMeshInOneMinute(String mac){
        // Only live records count, with times in seconds: for actTime 1000 it is true at now 1059
        // and false at now 1060.
        DevSave dev=findDevSaveListByMac(mac);
        if (dev!=null && !dev.del){
            long now=MeshUtil.getNowMillis()/1000;
            if (now-dev.actTime<60){
                Log.i(TAG,mac+" is Add to Mesh In one minute!");
                return true;
            }
        }
        return false;
    }

    /**
     * 判断设备是否在start之后 或五分钟内 已添加入mesh中
     * @param mac
     * @param start
     * @return
     */
    public boolean hasDeviceAddedToMesh(String mac,long start){
        // start is in seconds, like actTime. Either test is enough: with start 5000, actTime 4800
        // and now 5050 the add was 250 s ago, under 300, so the result is true.
        DevSave dev=findDevSaveListByMac(mac);
        if (dev!=null && !dev.del) {
            long now = MeshUtil.getNowMillis() / 1000;
            if (dev.actTime>start || now - dev.actTime < 300) {
                Log.i(TAG,mac+" has been Added to Mesh!");
                return true;
            }
        }
        return false;
    }


    /**
     * 保存至本地的设备
     */
    public static class DevSave {
        /**
         * One saved device. Records flagged deleted stay in the list so their time can be compared
         * with later adds and deletes.
         */
        public String mac;
        public int naddr;		//网络地址：1-120
        /**
         * Seconds, from MeshUtil.getNowMillis()/1000. Set when the device is added, revived or
         * deleted.
         */
        long actTime;	//时间 分配地址时间 或操作时间
        public boolean del;		//是否已经被删除
        /**
         * Filled through addTimer, which keeps at most one timer for each index 0..3.
         */
        List<TimerBean> timerList;

        DevSave(String mac, int naddr, long actTime, boolean del){
            this.mac=mac;
            this.naddr=naddr;
            this.actTime=actTime;
            this.del=del;
            this.timerList=new ArrayList<>();
        }

        static DevSave jsonParse(JSONObject jsnDev){
            try {
                // mac and naddr are required. actTime falls back to now in seconds and del to
                // false when absent, so a deleted record saved without a time gets a fresh
                // three-day window on load.
                String mac=jsnDev.getString("mac");
                int naddr=jsnDev.getInt("naddr");
                long actTime= MeshUtil.getNowMillis()/1000;
                if (jsnDev.has("actTime")){
                    actTime=jsnDev.getLong("actTime");
                }
                boolean del=false;
                if (jsnDev.has("del")){
                    del=jsnDev.getBoolean("del");
                }
                DevSave dev= new DevSave(mac,naddr,actTime,del);
                JSONArray jsnTimers=null;
                if (jsnDev.has("timers")){
                    jsnTimers=jsnDev.getJSONArray("timers");
                }
                TimerBean tb;
                // Each parsed timer goes through addTimer, so out-of-range indexes are dropped and
                // a repeated index updates the earlier timer. Null results from
                // TimerBean.jsonParse are skipped.
                if (jsnTimers!=null && jsnTimers.length()>0){
                    for (int i = 0; i<jsnTimers.length(); i++){
                        tb= TimerBean.jsonParse(jsnTimers.getJSONObject(i));
                        if (tb!=null){
                            dev.addTimer(tb);
                        }
                    }
                }
                LogUtil.i(TAG,"DevSave jsonParse:"+dev.toJson().toString());
                return dev;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 更新相同定时器  增加不同定时器(定时器序号0-3)
         * @param timer
         */
        void addTimer(@NotNull TimerBean timer){
            // Only indexes 0..3 are accepted; any other index returns without a change.
            if (timer.getIdx()<0 || timer.getIdx()>=4) {
                return;
            }
            for (int i = 0; i<timerList.size(); i++){
                TimerBean tb=timerList.get(i);
                // A timer with the same index is updated in place through copy, so the list keeps
                // its original object; otherwise the given object is appended.
                if (tb.getIdx()==timer.getIdx()){
                    LogUtil.i(TAG,"Update Timer:"+timer.getIdx());
                    tb.copy(timer);
                    return;
                }
            }
            LogUtil.i(TAG,"Add a new Timer:"+timer.getIdx());
            timerList.add(timer);
        }

        void delTimer(int timerIdx){
            // Removes the first timer with this index; an absent index changes nothing.
            for (int i = 0; i<timerList.size(); i++){
                TimerBean tb=timerList.get(i);
                if (tb.getIdx()==timerIdx){
                    timerList.remove(tb);
                    return;
                }
            }
        }

        JSONObject toJson(){
            JSONObject jsnDev =new JSONObject();
            try {
                jsnDev.put("mac", mac);
                jsnDev.put("naddr", naddr);
                jsnDev.put("actTime", actTime);
                jsnDev.put("del", del);
                // The timers key is written only when there are timers, and jsonParse reads a
                // missing key as none. Returns null on a JSON error, and saveDevSaveList then
                // leaves the record out.
                if (timerList!=null && timerList.size()>0){
                    JSONArray jsnTimers=new JSONArray();
                    for (int i = 0; i<timerList.size(); i++){
                        JSONObject jsnTimer= timerList.get(i).toJson();
                        if (jsnTimer!=null) jsnTimers.put(jsnTimer);
                    }
                    jsnDev.put("timers",jsnTimers);
                }
                return jsnDev;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
