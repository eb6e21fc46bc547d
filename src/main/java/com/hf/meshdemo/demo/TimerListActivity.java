/*
 * Shows and edits up to four lamp timers for the one mesh device passed in the starting intent.
 * The timers are loaded from AppConfig by the device MAC on create and again on each resume, into
 * a list that the adapter reads directly. Each row gets its own ViewHolder, whose buttons and
 * switches send set, enable and delete commands through AppManager to the device's naddr. Replies
 * come back through a MeshDevHelper listener that is registered in onStart and removed in onStop.
 * A successful delete reply removes the row whose index matches the one the delete button recorded
 * in delTimerIndex.
 */
package com.hf.meshdemo.demo;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppConfig;
import com.hf.meshdemo.mesh.AppItf;
import com.hf.meshdemo.mesh.AppManager;
import com.hf.meshdemo.mesh.proto.TimerBean;
import com.hf.meshdemo.mesh.util.MeshUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimerListActivity extends BaseMeshActivity {

    private static final String TAG = "MESH::" + TimerListActivity.class.getSimpleName();

    private Button btnAddTimer;
    private ListView listView;
    private TimerAdapter timerAdapter;
    /**
     * The adapter keeps this same list object, so it must be changed in place and followed by
     * notifyDataSetChanged. Assigning a new list here would leave the adapter showing the old one.
     */
    protected List<TimerBean> timerBeanList = new ArrayList<>();
    /**
     * Holds the timer index of the most recent delete request, or -1 before any request. Only one
     * delete is tracked at a time, so a second click before the reply overwrites it.
     */
    private int delTimerIndex = -1;

    private DevCtrl devCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_list);

        // The starting intent must carry a DevCtrl under this key, because every later step reads
        // its address or MAC.
        devCtrl = (DevCtrl) getIntent().getSerializableExtra("DevCtrl");

        Log.i(TAG, "Dev naddr=" + devCtrl.getNaddr() + ",onoff=" + devCtrl.isOnoff());

        btnAddTimer = (Button) findViewById(R.id.btn_add_timer);
        btnAddTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add not exist timer
                for (int i = 0; i < 4; i++) {
                    if (!isInTimerList(i)) {
                        // construct timer bean
                        TimerBean tb = new TimerBean(i, 0, 0, true, 1, true);
                        timerBeanList.add(tb);
                        timerAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });

        listView = (ListView) findViewById(R.id.listview_timer);
        // Clearing first keeps the list from holding duplicate entries. getTimersByMac may return
        // null or an empty list, and both leave the list empty.
        removeTimers();
        List<TimerBean> tbList = AppConfig.getInstance().getTimersByMac(devCtrl.getMac());
        if (tbList != null && tbList.size() > 0) {
            for (int i = 0; i < tbList.size(); i++) {
                timerBeanList.add(tbList.get(i));
            }
        }

        // The adapter is built after the list is filled and shares that list, which is why later
        // changes show up after notify.
        timerAdapter = new TimerAdapter(this, timerBeanList);
        listView.setAdapter(timerAdapter);
    }

    /**
     * Matches on the timer's own index, not on its position in the list.
     */
    private boolean isInTimerList(int tidx) {
        for (int i = 0; i < timerBeanList.size(); i++) {
            TimerBean tb = timerBeanList.get(i);
            if (tb.getIdx() == tidx) return true;
        }
        return false;
    }

    /**
     * Empties the list one entry at a time from the front but keeps the same object, which the
     * adapter still references.
     */
    private void removeTimers() {
        while (timerBeanList.size() > 0) {
            timerBeanList.remove(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same reload as in onCreate, and it also runs right after the first onCreate. Any row
        // that getTimersByMac does not return, such as one just added with the add button, is
        // dropped here.
        removeTimers();
        List<TimerBean> tbList = AppConfig.getInstance().getTimersByMac(devCtrl.getMac());
        if (tbList != null && tbList.size() > 0) {
            for (int i = 0; i < tbList.size(); i++) {
                timerBeanList.add(tbList.get(i));
            }
        }
        timerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Receives the command name, source address, success flag and payload. A false flag returns at
     * once, so failed commands show no dialog and change nothing.
     */
    MeshDevHelper.MeshDevListener listener = new MeshDevHelper.MeshDevListener() {
        @Override
        public void meshDevRecved(String cmd, int saddr, boolean state, Object recvPara) {
            Log.i(TAG, "meshDevRecved:" + cmd + ",state=" + state);
            if (!state) return;

            if (cmd.equalsIgnoreCase("SetTimer")) {
                // showAlertDialog posts to the UI thread itself, so this callback can arrive on
                // any thread.
                showAlertDialog("设备-" + devCtrl.getMac(), "设置定时成功!");
            } else if (cmd.equalsIgnoreCase("DelTimer")) {
                showAlertDialog("设备-" + devCtrl.getMac(), "删除定时成功!");
                Log.i(TAG, "meshDevRecved:del timer OK " + delTimerIndex);

                // The list is changed on the UI thread because the adapter reads it there.
                TimerListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes only the first entry whose index equals delTimerIndex. If none
                        // matches, for example while it is still -1, the list is left as is but
                        // still notified.
                        for (int i = 0; i < timerBeanList.size(); i++) {
                            TimerBean tb = timerBeanList.get(i);
                            if (tb.getIdx() == delTimerIndex) {
                                Log.i(TAG, "meshDevRecved: remove timer " + tb.getIdx() + "," + tb.getHour() + ":" + tb.getMin());
                                timerBeanList.remove(i);
                                break;
                            }
                        }
                        timerAdapter.notifyDataSetChanged();

                        for (int i = 0; i < timerBeanList.size(); i++) {
                            TimerBean tb = timerBeanList.get(i);
                            Log.i(TAG, "meshDevRecved: remain timer " + tb.getIdx() + "," + tb.getHour() + ":" + tb.getMin());
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        MeshDevHelper helper = MeshDevHelper.getInstance();
        // Because registration lasts only from onStart to onStop, replies that arrive while the
        // activity is stopped produce no dialog and no list change.
        helper.registListener(MeshDevHelper.TYPE_MESHDEV_RECV, listener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        MeshDevHelper helper = MeshDevHelper.getInstance();
        helper.unregistListener(listener);
    }

    /**
     * Wraps dialog creation in runOnUiThread so callers on any thread can use it.
     */
    private void showAlertDialog(final String title, final String message) {
        TimerListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(TimerListActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * A list adapter over the activity's shared timer list, building one editable row per timer.
     */
    private class TimerAdapter extends BaseAdapter {
        private Context context;//运行上下文
        private List<TimerBean> timerList;//数据集合

        public TimerAdapter(Context context, List<TimerBean> timerList) {
            this.context = context;
            this.timerList = timerList;
        }

        @Override
        public int getCount() {
            Log.i(TAG, "getCount:" + timerList.size());
            return timerList.size();
        }

        @Override
        public TimerBean getItem(int position) {
            return timerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift whenever a row above is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TimerBean timer = getItem(position);
            // convertView is ignored and a fresh row and holder are built on every call. Unsaved
            // edits to a row's time, switches or action are therefore lost whenever the ListView
            // redraws it, because the values are reloaded from the bean.
            View view = LayoutInflater.from(context).inflate(R.layout.timer_item, null);

            ViewHolder viewHolder = new ViewHolder(view, timer);
            view.setTag(viewHolder);
            return view;
        }

        private class ViewHolder {
            private EditText editTextTime;
            private Switch swTimerEnable;
            private Switch swTimerLoop;
            private TextView textViewTimerIdx;
            private Button btnTimerAct;
            /**
             * The row's pending action, separate from the bean until Set is pressed: 0 sends off,
             * 1 sends on and 2 sends the load-state variant.
             */
            private int stateBtnTimerAct;
            private Button btnTimerSet;
            private Button btnTimerDel;

            /**
             * Reads the index back from the label text that the constructor writes.
             */
            public int getTimerIndex() {
                String strIdx = (String) textViewTimerIdx.getText();
                return MeshUtil.strToInt(strIdx);
            }

            /**
             * Opens a 24-hour picker that starts at the current clock time, not at the timer's
             * stored time. It writes zero-padded HH:mm, so 7 and 5 become "07:05", the form that
             * Set splits on the colon.
             */
            private void showDatePickerDialog(final EditText edit) {
                Calendar c = Calendar.getInstance();//获取日期对象
                TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        edit.setText(String.format("%02d:%02d", hourOfDay, minute));
                        Log.i(TAG, String.format("%02d:%02d", hourOfDay, minute));
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                dialog.show();
            }

            ViewHolder(View convertView, final TimerBean timer) {
                editTextTime = (EditText) convertView.findViewById(R.id.et_edit_timer);
                // TYPE_NULL keeps the soft keyboard away, so the time changes only through the
                // picker. Both focus and click open it: the first tap only gives focus, and later
                // taps on the focused field come in as clicks.
                editTextTime.setInputType(InputType.TYPE_NULL);
                editTextTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Log.i(TAG, "setOnFocusChangeListener");
                        if (hasFocus) {
                            showDatePickerDialog((EditText) v);
                        }
                    }
                });
                editTextTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "setOnClickListener");
                        showDatePickerDialog((EditText) v);
                    }
                });
                editTextTime.setText(String.format("%02d:%02d", timer.getHour(), timer.getMin()));

                swTimerEnable = (Switch) convertView.findViewById(R.id.sw_edit_timer_enable);
                // Set before the listener, so showing the timer sends nothing.
                swTimerEnable.setChecked(timer.isEndabled());
                swTimerEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int timerIdx = timer.getIdx();
                        // Sends the enable change at once for this timer index. The bean's enabled
                        // flag is updated only when Set is pressed.
                        AppManager.getInstance().doEnableLampTimer(false, devCtrl.getNaddr(), timerIdx, isChecked);
                    }
                });

                swTimerLoop = (Switch) convertView.findViewById(R.id.sw_edit_timer_loop);
                // Toggling the loop switch sends nothing; its state is read only when Set is
                // pressed.
                swTimerLoop.setChecked(timer.isRepeat());

                textViewTimerIdx = (TextView) convertView.findViewById(R.id.tv_edit_timer_idx);
                textViewTimerIdx.setText("" + timer.getIdx());

                btnTimerAct = (Button) convertView.findViewById(R.id.btn_edit_timer_act);
                stateBtnTimerAct = timer.getAct();
                // The label follows the stored action, and any value other than 0, 1 or 2 is
                // labelled the same as 1.
                if (timer.getAct() == 0) {
                    btnTimerAct.setText("关灯");
                } else if (timer.getAct() == 1) {
                    btnTimerAct.setText("开灯");
                } else if (timer.getAct() == 2) {
                    btnTimerAct.setText("恢复");
                } else {
                    btnTimerAct.setText("开灯");
                }
                // Cycles the pending action 0 to 1 to 2 and back to 0, changing only the label and
                // local state.
                btnTimerAct.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (stateBtnTimerAct == 0) {
                            stateBtnTimerAct = 1;
                            btnTimerAct.setText("开灯");
                        } else if (stateBtnTimerAct == 1) {
                            stateBtnTimerAct = 2;
                            btnTimerAct.setText("恢复");
                        } else if (stateBtnTimerAct == 2) {
                            stateBtnTimerAct = 0;
                            btnTimerAct.setText("关灯");
                        }
                    }
                });

                btnTimerSet = (Button) convertView.findViewById(R.id.btn_edit_timer_set);
                btnTimerSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int timerIdx = timer.getIdx();
                        Log.i(TAG, "timerIdx=" + timerIdx);
                        int ctrl = AppItf.TIMERCTRL_SET;

                        // The text must split into exactly two parts on the colon, or the click
                        // returns without sending. For "08:30", "08" and "30" go to strToInt as
                        // hour and minute.
                        String dt = editTextTime.getText().toString();
                        String[] splits = dt.split(":");
                        if (splits.length != 2)
                            return;

                        int hour = MeshUtil.strToInt(splits[0]);
                        int min = MeshUtil.strToInt(splits[1]);
                        Log.i(TAG, "SetTimer:" + timerIdx + "," + hour + "," + min + "," + swTimerLoop.isChecked() + "," + stateBtnTimerAct + " to Device:" + devCtrl.getNaddr());
                        // The bean shares its object with the list and is updated before any
                        // reply, so the row shows the new values even if the device rejects the
                        // command.
                        timer.setHour(hour);
                        timer.setMin(min);
                        timer.setAct(stateBtnTimerAct);
                        timer.setEndabled(swTimerEnable.isChecked());
                        timer.setRepeat(swTimerLoop.isChecked());

                        // Action 2 goes through the load-state call, which takes no on/off value.
                        // Actions 0 and 1 map to off and on for the plain timer call.
                        if (stateBtnTimerAct == 2) {
                            // set Load State
                            AppManager.getInstance().doSetLampTimerLoadState(false, devCtrl.getNaddr(), timerIdx, ctrl, hour, min, swTimerLoop.isChecked());
                        } else {
                            boolean onoff = true;
                            if (stateBtnTimerAct == 0) onoff = false;
                            // set Timer
                            AppManager.getInstance().doSetLampTimer(false, devCtrl.getNaddr(), timerIdx, ctrl, hour, min, onoff, swTimerLoop.isChecked());
                        }
                    }

                });

                btnTimerDel = (Button) convertView.findViewById(R.id.btn_edit_timer_del);
                btnTimerDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int timerIdx = timer.getIdx();
                        // Recorded so that the DelTimer reply handler knows which row to remove.
                        // The list itself is not touched until a successful reply arrives.
                        delTimerIndex = timerIdx;
                        // del Timer
                        AppManager.getInstance().doDelLampTimer(false, devCtrl.getNaddr(), timerIdx);
                    }
                });
            }
        }
    }

}
