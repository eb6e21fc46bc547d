package com.hf.meshdemo.mesh;

import com.hf.meshdemo.mesh.proto.DevBean;

import java.util.List;

/**
 * Commands the app layer issues to the mesh, plus queries for the device, group and scene lists it
 * keeps. Single-target methods take isGp with an address. The doMulti variants take a list of
 * integer addresses instead.
 */
public interface AppItf {
    // 是否已连接Ble
    boolean isConnected();

    // 判读设备是否正在扫描。
    boolean isScanning();

    // 连接Ble
    void doReconnect();

    // 关闭Ble
    void doCloseBle();

    // 获取所有设备
    void doGetDeviceList();

    // 扫描Ble设备
    void doScanDevices(int second);

    // 停止扫描设备
    void doStopScan();

    void doSearchUnmeshedDevices(int second);

    void doStopAddDeviceToMesh();

    void doAddDeviceToMesh(String mac);

    void doAddDeviceToMesh(List<String> macList);

    void doAddAllDeviceToMesh();

    void doDelDeviceFromMesh(String macString);

    void doDelDeviceFromMesh(List<String> macList);

    void doAddScene(int groupId, String sceneName);

    // 广播同步时间
    void doBroadcastTime(long timeML, int addUTCByHour);

    List<AppConfig.GroupSave> getGroupList();

    List<AppConfig.SceneSave> getSceneList();

    void doEditScene(int groupId, List<String> macList);

    void doRestoreScene(int groupId);

    void doDelScene(int sceneId);
    void doDelScene(int sceneId, String name);

    void doEditGroup(String sceneName, int groupId, List<String> macList);

    void doDelGroup(int sceneId);

    List<DevBean> getMeshedDevices();

    List<DevBean> getUnMeshedDevices();

    void doSetLampOnoff(boolean isGp, int address, boolean onoff);

    void doMultiSetLampOnoff(List<Integer> devices, boolean onoff);

    void doSetLampSwitch(boolean isGp, int address);

    void doMultiSetLampSwitch(List<Integer> devices);

    void doSetLampWightOnoff(boolean isGp, int address, boolean onoff);

    void doMultiSetLampWightOnoff(List<Integer> devices, boolean onoff);

    void doSetLampWightSwitch(boolean isGp, int address);

    void doMultiSetLampWightSwitch(List<Integer> devices);

    void doSetLampMode(boolean isGp, int address, int mode, int speed);

    void doMultiSetLampMode(List<Integer> devices, int mode, int speed);

    void doSetLampModeDiyColor(boolean isGp, int address, int mode, int colorRGB);

    void doMultiSetLampModeDiyColor(List<Integer> devices, int mode, int colorRGB);

    void doSetLampLevel(boolean isGp, int address, int level);

    void doMultiSetLampLevel(List<Integer> devices, int level);

    void doSetLampColor(boolean isGp, int address, int colorRGB, int level);

    void doMultiSetLampColor(List<Integer> devices, int colorRGB, int level);

    void doSetLampColorTemperature(boolean isGp, int address, int ct);

    void doMultiSetLampColorTemperature(List<Integer> devices, int ct);

    void doSetLampTimerLoadState(boolean isGp, int address, int level, int g, int r, int b, boolean onoff);

    // 设置某个节点的某个定时器。
    // timerId用来设定设备第几个定时器。
    public void doSetLampTimer(boolean IsGp, int address, int timerId, int setH, int setM, int byte1,
                               boolean byte2, boolean h4);

    // 查询某个节点的定时器
    public void doGetLampTimer(int address, int timerId);

    // 删除某个定时器
    public void doDelLampTimer(boolean IsGp, int address, int timerId);

    // 使能某个定时器
    public void doEnableLampTimer(boolean IsGp, int address, int timerId, boolean enable);

    /**
     * Timer control codes 0x00 to 0x03. Each must stay distinct, so renumbering one means checking
     * the others.
     */
    public static final int TIMERCTRL_DEL = 0x00;
    public static final int TIMERCTRL_SET = 0x01;
    public static final int TIMERCTRL_DISABLE = 0x02;
    public static final int TIMERCTRL_ENABLE = 0x03;

}
