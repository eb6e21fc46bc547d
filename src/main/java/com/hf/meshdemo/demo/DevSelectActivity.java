/*
 * Lets the user choose which meshed devices belong to a scene or a group, picked by the "type"
 * extra ("scene" or "group") and the "id" extra, plus a "name" extra for groups. onCreate builds
 * devList from AppManager's meshed devices, marking those already in AppConfig's stored MAC list,
 * and the adapter draws and toggles entries of that same list. For most scenes and all groups, the
 * confirm button sends every selected MAC in one doEditScene or doEditGroup call. Scene 1 works
 * per tap instead: each toggle calls doAddScene or doDelScene and opens a dialog. The
 * MeshDevHelper listener, registered from onStart to onStop, sets sceneActOK when an EditScene ADD
 * or DEL reply arrives, and closing the dialog keeps or reverts the toggle based on that flag.
 */
package com.hf.meshdemo.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class DevSelectActivity extends BaseMeshActivity {
    private static final String TAG = "MESH::" + DevSelectActivity.class.getSimpleName();
    private ListView listView;
    private TextView tvTitle;
    private EditText txtName;
    private DevSelAdapter devSelAdapter;
    private Button btnConfirm;

    /**
     * "scene" or "group"; any other value leaves devList empty and makes confirm show the error
     * toast.
     */
    private String actType;
    private int actId;
    /**
     * Only filled for groups; scenes have no editable name.
     */
    private String actName;

    /**
     * The same list instance is handed to DevSelAdapter, so taps in the list change the flags the
     * confirm button reads.
     */
    private List<DevSel> devList = new ArrayList<DevSel>();

    /**
     * One row: a device MAC and whether it is currently chosen for the scene or group.
     */
    class DevSel{
        String mac;
        boolean selected;
        DevSel(String mac, boolean selected){
            this.mac = mac;
            this.selected = selected;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_select);

        // Both extras must be present: actType is dereferenced with equals below, and a missing id
        // cannot be unboxed to int.
        actType = (String)getIntent().getSerializableExtra("type");
        actId = (Integer)getIntent().getSerializableExtra("id");
        Log.i(TAG, "type=" + actType + ",id=" + actId);

        tvTitle = (TextView)findViewById(R.id.tv_delsel_title);
        txtName = (EditText)findViewById(R.id.text_devsel_name);

        if(actType.equals("scene")){
            tvTitle.setText("场景编辑");
            txtName.setVisibility(View.INVISIBLE);

            // Every meshed device gets a row, and rows keep the device order. For example, devices
            // A, B, C with stored list [B] give rows A off, B on, C off.
            List<DevBean> allDevList = AppManager.getInstance().getMeshedDevices();
            List<String> nowMacList = AppConfig.getInstance().getSceneMacList(actId);

            for(int i=0; i<allDevList.size(); i++){
                DevBean dev = allDevList.get(i);
                if(MeshUtil.isInStrList(nowMacList, dev.getMac())){
                    devList.add(new DevSel(dev.getMac(), true));
                }else{
                    devList.add(new DevSel(dev.getMac(), false));
                }
            }

        }else if(actType.equals("group")){
            // The group name is prefilled into the editable field and read back when confirm is
            // pressed.
            actName = (String)getIntent().getSerializableExtra("name");
            tvTitle.setText("分组编辑");
            txtName.setVisibility(View.VISIBLE);
            txtName.setText(actName);
            List<DevBean> allDevList = AppManager.getInstance().getMeshedDevices();
            List<String> nowMacList = AppConfig.getInstance().getGroupMacList(actId);

            for(int i=0; i<allDevList.size(); i++){
                DevBean dev = allDevList.get(i);
                if(MeshUtil.isInStrList(nowMacList, dev.getMac())){
                    devList.add(new DevSel(dev.getMac(), true));
                }else{
                    devList.add(new DevSel(dev.getMac(), false));
                }
            }
        }

        //init listView
        listView = (ListView) findViewById(R.id.listView_dev_sel);
        // The adapter reads and writes devList directly, with no copy.
        devSelAdapter = new DevSelAdapter(DevSelectActivity.this, devList);
        listView.setAdapter(devSelAdapter);

        btnConfirm = (Button) findViewById(R.id.btn_sel_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actType.equals("scene") && actId==1){
                    // For scene 1, each tap already sent its own add or delete, so there is
                    // nothing to commit here.
                    return; //scene 1 is edited device by device from the list
                }

                // Gathers the selected MACs in list order; the result can be empty.
                List<String> macList = new ArrayList<String>();
                for(int i=0; i<devList.size(); i++){
                    if(devList.get(i).selected){
                        macList.add(devList.get(i).mac);
                    }
                }

                Toast ts;
                // An empty selection is still sent, and the toast then reports the scene as
                // deleted rather than saved.
                if(macList.size()>=0 && actType.equals("scene")){
                    AppManager.getInstance().doEditScene(actId, macList);
                    if(macList.size() > 0) {
                        ts = Toast.makeText(getBaseContext(), "场景"+actId+"已保存!", Toast.LENGTH_LONG);
                    }else{
                        ts = Toast.makeText(getBaseContext(), "场景"+actId+"已删除!", Toast.LENGTH_LONG);
                    }
                    ts.show();
                }else if(macList.size()>=0 && actType.equals("group")){
                    // The name is taken from the field at click time, so edits made in the field
                    // are what gets stored.
                    String name = txtName.getText().toString();
                    AppManager.getInstance().doEditGroup(name, actId, macList);
                    if(macList.size() > 0) {
                        ts = Toast.makeText(getBaseContext(), "分组"+actId+"已保存!", Toast.LENGTH_LONG);
                    }else{
                        ts = Toast.makeText(getBaseContext(), "分组"+actId+"已删除!", Toast.LENGTH_LONG);
                    }
                    ts.show();
                }else{
                    ts = Toast.makeText(getBaseContext(), "操作错误!", Toast.LENGTH_LONG);
                    ts.show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Replies are handled only while the activity is started, because onStop unregisters the
        // same listener object.
        MeshDevHelper helper =MeshDevHelper.getInstance();
        helper.registListener(MeshDevHelper.TYPE_MESHDEV_RECV, listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MeshDevHelper.getInstance().unregistListener(listener);
    }

    MeshDevHelper.MeshDevListener listener = new MeshDevHelper.MeshDevListener() {
        @Override
        public void meshDevRecved(String cmd, int saddr, boolean state, Object recvPara) {
            // The callback is moved to the UI thread before touching sceneActOK or the dialog.
            DevSelectActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only String parameters are handled; commands other than EditScene, or
                    // parameters other than ADD or DEL (any case), are ignored.
                    if(recvPara == null) return;
                    String para = (String)recvPara;
                    if(cmd.equalsIgnoreCase("EditScene")){
                        if(para.equalsIgnoreCase("ADD")){
                            // Tells the dialog's close handler that the device accepted the
                            // change. The showAlertDialog call below also enables the close button
                            // at once, because the dialog is already showing.
                            sceneActOK = true;
                            showAlertDialog("", "场景添加完成!", null);
                        }else if(para.equalsIgnoreCase("DEL")){
                            sceneActOK = true;
                            showAlertDialog("", "场景删除完成!", null);
                        }
                    }
                }
            });
        }
    };

    /**
     * Reset to false before each scene 1 request and set true only by a matching reply.
     */
    private boolean sceneActOK = false;
    private AlertDialog mAlertDialog;
    /**
     * One dialog is reused. The button listener is attached only when the dialog is built, so
     * calls made while it exists keep the first listener and change only the title and message.
     */
    private void showAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setPositiveButton("关闭", listener)
                    .setCancelable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clears the field only if the dismissed dialog is still the current
                            // one, so a newer dialog is not dropped.
                            if (mAlertDialog == dialog) mAlertDialog = null;
                        }
                    })
                    .create();
        }
        // A blank title or message keeps the previous text. The reply path passes an empty title,
        // so the device title set by the tap stays.
        if (!MeshUtil.isBlank(title)) {
            mAlertDialog.setTitle(title);
        }
        if (!MeshUtil.isBlank(message)) {
            mAlertDialog.setMessage(message);
        }

        // A freshly shown dialog keeps its close button disabled for 3000 ms, giving a reply time
        // to arrive. If the dialog is already showing, which is the case when a reply lands, the
        // button is enabled right away.
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task stops the Timer after this single run.
                    timer.cancel();
                    DevSelectActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog may have been closed or cleared during the delay, so it
                            // is checked again first.
                            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    });
                }
            }, 3000l);

        } else {
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * Draws one row per DevSel and toggles the shared selected flag on tap.
     */
    private class DevSelAdapter extends BaseAdapter {

        private Context context;
        private List<DevSel> devices;

        public DevSelAdapter(Context context, List<DevSel> devices) {
            this.context = context;
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public DevSel getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The list position doubles as the row id.
            return i;
        }

        private class ViewHolder {
            private TextView titleTextView;
            private ImageView imageViewIcon;
            private ImageView imageViewSel;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            if (view == null) {
                // Views are inflated only when no recycled row is given; the holder is kept in the
                // view tag for reuse.
                view = LayoutInflater.from(context).inflate(R.layout.devsel_item, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) view.findViewById(R.id.tv_group_name);
                viewHolder.imageViewIcon = (ImageView) view.findViewById(R.id.imageView_group);
                viewHolder.imageViewSel = (ImageView) view.findViewById(R.id.imageView_select);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final DevSel device = getItem(i);

            viewHolder.titleTextView.setText("Device-"+device.mac);
            viewHolder.imageViewIcon.setImageResource(R.mipmap.light_normal);
            // The check icon always follows the model flag when a row is drawn.
            if(device.selected){
                viewHolder.imageViewSel.setImageResource(R.mipmap.selected);
            }else{
                viewHolder.imageViewSel.setImageResource(R.mipmap.unselect);
            }

            // The listener is set again on every bind so a recycled row acts on the device now
            // shown in it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "Device:" + device.mac);

                    //toggle selection
                    if(device.selected){
                        device.selected = false;
                    }else{
                        device.selected = true;
                    }

                    // v is the row view itself, so its tag holds this row's holder.
                    ViewHolder vh = (ViewHolder) v.getTag();

                    if(actType.equals("scene") && actId == 1){
                        sceneActOK = false;
                        String title, message;
                        if(device.selected){
                            title = "设备-"+device.mac;
                            message = "场景添加中...";
                            // The request is sent at once for this single MAC, and the reply is
                            // expected through the MeshDevHelper listener.
                            AppManager.getInstance().doAddScene(actId, device.mac);
                        }else{
                            title = "设备-"+device.mac;
                            message = "场景删除中...";
                            AppManager.getInstance().doDelScene(actId, device.mac);
                        }

                        showAlertDialog(title, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With a reply, the icon is updated to the new state. Without one,
                                // only the flag is flipped back, which matches the icon that was
                                // never changed.
                                if(sceneActOK) {
                                    Log.i(TAG, "Scene Action OK!!device.selected="+device.selected);
                                    if (device.selected) {
                                        vh.imageViewSel.setImageResource(R.mipmap.selected);
                                    } else {
                                        vh.imageViewSel.setImageResource(R.mipmap.unselect);
                                    }
                                }else{
                                    Log.i(TAG, "Scene Action failed!!");
                                    device.selected = !device.selected;
                                }
                                // Dropping the field makes the next tap build a new dialog, so it
                                // gets that tap's own listener.
                                mAlertDialog = null;
                            }
                        });
                    }else{
                        // Outside scene 1, only the icon and the flag change here; nothing is sent
                        // until confirm.
                        if(device.selected){
                            vh.imageViewSel.setImageResource(R.mipmap.selected);
                        }else{
                            vh.imageViewSel.setImageResource(R.mipmap.unselect);
                        }
                    }
                }
            });

            return view;
        }
    }

}
