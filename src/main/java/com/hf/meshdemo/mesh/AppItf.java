/*
 * Declares the commands the app layer sends to the mesh and the lists it can read back: link
 * control, scanning, adding and removing devices, group and scene editing, lamp control and
 * per-node timers. It also defines four timer control codes. The timer methods take only a single
 * target and have no doMulti form.
 */
package com.hf.meshdemo.mesh;

import com.hf.meshdemo.mesh.proto.DevBean;

import java.util.List;

/**
 * Commands the app layer issues to the mesh, plus queries for the device, group and scene lists it
 * keeps. Single-target methods take isGroup with an address. The doMulti variants take a list of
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
    void doScanDevices(int timeout);

    // 停止扫描设备
    void doStopScan();

    void doSearchUnmeshedDevices(int timeout);

    void doStopAddDeviceToMesh();

    /**
     * There are two overloads: one adds a single device by MAC and the other adds every MAC in a
     * list. doDelDeviceFromMesh below has the same pair.
     */
    void doAddDeviceToMesh(String mac);

    void doAddDeviceToMesh(List<String> macList);

    void doAddAllDeviceToMesh();

    void doDelDeviceFromMesh(String mac);

    void doDelDeviceFromMesh(List<String> macList);

    /**
     * Links a device, named by MAC, to the scene at scene address saddr.
     */
    void doAddScene(int saddr, String mac);

    // 广播同步时间
    void doBroadcastTime(long sec, int msec);

    /**
     * The group and scene lists come back as the AppConfig.GroupSave and AppConfig.SceneSave
     * record types, not as DevBean.
     */
    List<AppConfig.GroupSave> getGroupList();

    List<AppConfig.SceneSave> getSceneList();

    void doEditScene(int saddr, List<String> macList);

    void doRestoreScene(int saddr);

    /**
     * One overload acts on the whole scene at saddr. The other also names a single device by MAC.
     */
    void doDelScene(int saddr);
    void doDelScene(int saddr, String mac);

    /**
     * A group is edited with its name, its group address and the full list of member MACs
     * together.
     */
    void doEditGroup(String gname, int gaddr, List<String> macList);

    void doDelGroup(int gaddr);

    List<DevBean> getMeshedDevices();

    List<DevBean> getUnMeshedDevices();

    void doSetLampOnoff(boolean isGroup, int address, boolean onoff);

    void doMultiSetLampOnoff(List<Integer> devices, boolean onoff);

    /**
     * The Switch variants have no on/off argument, unlike the matching Onoff methods.
     */
    void doSetLampSwitch(boolean isGroup, int address);

    void doMultiSetLampSwitch(List<Integer> devices);

    void doSetLampWightOnoff(boolean isGroup, int address, boolean onoff);

    void doMultiSetLampWightOnoff(List<Integer> devices, boolean onoff);

    void doSetLampWightSwitch(boolean isGroup, int address);

    void doMultiSetLampWightSwitch(List<Integer> devices);

    void doSetLampMode(boolean isGroup, int address, int mode, int speed);

    void doMultiSetLampMode(List<Integer> devices, int mode, int speed);

    /**
     * Colour is given only as red and green; no blue parameter is declared.
     */
    void doSetLampModeDiyColor(boolean isGroup, int address, int red, int green);

    void doMultiSetLampModeDiyColor(List<Integer> devices, int red, int green);

    void doSetLampLevel(boolean isGroup, int address, int level);

    void doMultiSetLampLevel(List<Integer> devices, int level);

    void doSetLampColor(boolean isGroup, int address, int red, int green);

    void doMultiSetLampColor(List<Integer> devices, int red, int green);

    void doSetLampColorTemperature(boolean isGroup, int address, int ct);

    void doMultiSetLampColorTemperature(List<Integer> devices, int ct);

    /**
     * Takes the same timer fields as doSetLampTimer except the onoff flag.
     */
    void doSetLampTimerLoadState(boolean isGroup, int address, int timerId, int ctrl, int hour, int min, boolean repeat);

    // 设置某个节点的某个定时器。
    // timerId用来设定设备第几个定时器。
    public void doSetLampTimer(boolean isGroup, int address, int timerId, int ctrl, int hour, int min,
                               boolean onoff, boolean repeat);

    // 查询某个节点的定时器
    public void doGetLampTimer(int address, int timerId);

    // 删除某个定时器
    public void doDelLampTimer(boolean isGroup, int address, int timerId);

    // 使能某个定时器
    public void doEnableLampTimer(boolean isGroup, int address, int timerId, boolean enable);

    /**
     * Four distinct codes, 0 to 3. Interface fields are implicitly public static final, so every
     * implementer and caller shares the same values.
     */
    public static final int TIMERCTRL_DEL = 0x00;
    public static final int TIMERCTRL_SET = 0x01;
    public static final int TIMERCTRL_DISABLE = 0x02;
    public static final int TIMERCTRL_ENABLE = 0x03;

}
