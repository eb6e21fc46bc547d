/*
 * Singleton that receives AppListener callbacks and passes each one to the listeners registered
 * for its event type. Each of the five type strings has its own list. registListener adds a
 * listener to the matching list, and ignores unknown types and listeners that are already present.
 * unregistListener removes a listener from every list at once. Dispatch walks a list in
 * registration order on the thread that delivers the callback. MeshDevListener has empty default
 * methods, so an implementer overrides only the events it registered for.
 */
package com.hf.meshdemo.demo;

import android.util.Log;

import com.hf.meshdemo.mesh.AppListener;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MeshDevHelper implements AppListener {
    private static final String TAG = "MESH::"+ MeshDevHelper.class.getSimpleName();
    /**
     * Type keys are compared with equals in registListener. A string that matches none of them
     * registers nothing.
     */
    public static final String TYPE_MESHDEV_UPDATE = "mesh dev";
    public static final String TYPE_BINDING_FINISHED = "binding finished";
    public static final String TYPE_UNMESHDEV_UPDATE = "unmesh dev";
    public static final String TYPE_MESHDEV_RECV = "dev recv";
    public static final String TYPE_MESHDEV_CONN = "dev conn";

    private static MeshDevHelper instance = new MeshDevHelper();
    private List<MeshDevListener> listTypeMeshDevUpdate = new ArrayList<>();
    private List<MeshDevListener> listTypeBindingFinished = new ArrayList<>();
    private List<MeshDevListener> listTypeUnmeshDevUpdate = new ArrayList<>();
    private List<MeshDevListener> listTypeDevRecvUpdate = new ArrayList<>();
    private List<MeshDevListener> listTypeDevConnUpdate = new ArrayList<>();


    private MeshDevHelper(){}
    public static MeshDevHelper getInstance(){return instance;}
    /**
     * Compares by identity (==), so a listener appears at most once per list even when it is
     * registered repeatedly, as MainActivity does in onCreate and again in onStart.
     */
    private void addInListenerList(@NotNull List<MeshDevListener> list, MeshDevListener listener){
        for(int i=0;i<list.size();i++){
            MeshDevListener tmp = list.get(i);
            if(tmp == listener) return;
        }
        list.add(listener);
    }
    /**
     * Removes only the first identity match. Given the add rule, there is at most one match per
     * list.
     */
    private void delFromListenerList(@NotNull List<MeshDevListener> list, MeshDevListener listener){
        for(int i=0;i<list.size();i++) {
            MeshDevListener tmp = list.get(i);
            if (tmp == listener) {
                list.remove(i);
                return;
            }
        }
    }
    protected void registListener(@NotNull String type, MeshDevListener listener){
        if(type.equals(TYPE_MESHDEV_UPDATE)){
            addInListenerList(listTypeMeshDevUpdate,listener);
        }
        else if(type.equals(TYPE_BINDING_FINISHED)){
            addInListenerList(listTypeBindingFinished,listener);
        }
        else if(type.equals(TYPE_UNMESHDEV_UPDATE)){
            addInListenerList(listTypeUnmeshDevUpdate,listener);
        }
        else if(type.equals(TYPE_MESHDEV_RECV)){
            addInListenerList(listTypeDevRecvUpdate,listener);
        }
        else if(type.equals(TYPE_MESHDEV_CONN)){
            addInListenerList(listTypeDevConnUpdate,listener);
        }
    }

    /**
     * Clears the listener from all five lists. A list that does not contain it is left unchanged.
     */
    protected void unregistListener(MeshDevListener listener){
        delFromListenerList(listTypeMeshDevUpdate,listener);
        delFromListenerList(listTypeBindingFinished,listener);
        delFromListenerList(listTypeUnmeshDevUpdate,listener);
        delFromListenerList(listTypeDevRecvUpdate,listener);
        delFromListenerList(listTypeDevConnUpdate,listener);
    }

    interface MeshDevListener{
            default void meshDevListUpdated(){};
            default void unmeshDevListUpdated(){};
            default void bindingOK(String mac, boolean finished){};
            default void meshDevRecved(String cmd, int saddr, boolean state, Object recvPara){};
            default void meshDevConnect(String mac){};
    }

    @Override
    public void meshedDeviceUpdate(){
        // The size is read on every pass. Each registered listener's meshDevListUpdated runs
        // synchronously before the next listener's.
        for(int i=0;i<listTypeMeshDevUpdate.size();i++){
            MeshDevListener listener = listTypeMeshDevUpdate.get(i);
            listener.meshDevListUpdated();
        }
    }

    @Override
    public void bindingOK(String mac, boolean finished) {
        for(int i=0;i<listTypeBindingFinished.size();i++){
            MeshDevListener listener = listTypeBindingFinished.get(i);
            listener.bindingOK(mac,finished);
        }
    }

    @Override
    public void unmeshedDeviceUpdate() {
        Log.i(TAG,"unmeshedDeviceUpdate_1");
        for(int i=0;i<listTypeUnmeshDevUpdate.size();i++){
            MeshDevListener listener = listTypeUnmeshDevUpdate.get(i);
            listener.unmeshDevListUpdated();
        }
    }

    @Override
    public void deviceConnected(String mac) {
        Log.i(TAG,"deviceConnected_1 mac="+mac);
        // Logged once per registered listener. With no listeners, only the first log line appears.
        for(int i=0;i<listTypeDevConnUpdate.size();i++){
            Log.i(TAG,"deviceConnected_2 mac="+mac);
            MeshDevListener listener = listTypeDevConnUpdate.get(i);
            listener.meshDevConnect(mac);
        }

    }

    /**
     * AppListener's address-control response is forwarded as meshDevRecved to listeners registered
     * under TYPE_MESHDEV_RECV.
     */
    @Override
    public void addrCtrlRsp(String cmd, int saddr, boolean state, Object recvPara) {
        for(int i=0;i<listTypeDevRecvUpdate.size();i++){
            MeshDevListener listener = listTypeDevRecvUpdate.get(i);
            listener.meshDevRecved(cmd,saddr,state,recvPara);
        }
    }
}
