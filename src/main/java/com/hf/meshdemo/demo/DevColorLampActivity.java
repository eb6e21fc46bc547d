/*
 * Shows the control screen for one mesh lamp or a group of lamps, described by a DevCtrl passed in
 * the intent under "DevCtrl". Each control (hue bar, level bar, power switch, white switch) keeps
 * its latest value in a field. When the user releases a bar or flips a switch, that value is sent
 * through AppManager: to the single naddr, or to the whole naddr list when the DevCtrl is a group.
 * The hue bar position becomes red/green/blue values on a 0..1000 scale through calColor. A
 * MeshDevHelper listener shows a toast for each command result the mesh reports back.
 */
package com.hf.meshdemo.demo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppManager;

import java.util.List;

public class DevColorLampActivity extends BaseMeshActivity {
    private static final String TAG = "MESH::" + DevColorLampActivity.class.getSimpleName();


    private Button btnLampMode,btnTimerEdit,btnDelDevice;


    private TextView textNaddr;
    private TextView textViewColor;
    private SeekBar seekBarColor;
    /**
     * Raw hue bar progress; it is updated on every drag step but only turned into colors when the
     * bar is released.
     */
    private int valueColor;
    /**
     * The color channels are on a 0..1000 scale and are only rescaled to 0..255 for the on-screen
     * swatch.
     */
    private int valueRed ;
    private int valueGreen;
    private int valueBlue;
    private SeekBar seekBarLevel;

    /**
     * Raw level bar progress, sent to the lamp unscaled; it starts at 1000.
     */
    private int valueLevel;
    private Switch switchOnoff;
    private boolean valueOnoff;
    private Switch switchWightOnoff;
    private boolean valueWightOnoff;

    private DevCtrl devCtrl;

    /**
     * Clamps a channel into 0..1000, e.g. 1010 becomes 1000 and -5 becomes 0.
     */
    private int rgbValueTrim(int value)
    {
        if (value>1000)
            return 1000;
        if (value<0)
            return 0;
        return value;
    }
    /**
     * Splits the bar into three equal sections and fades linearly between two channels in each.
     * For a bar max of 300, sectLen is 100, so valueColor 50 gives red 500, green 500, blue 0, and
     * valueColor 150 gives red 0, green 500, blue 500.
     */
    private void calColor() {
        int max=seekBarColor.getMax();
        // Integer division, so when max is not a multiple of 3 the leftover positions fall into
        // the last branch.
        int sectLen=max/3;               // three sections: red->green, green->blue, blue->red
        if (valueColor>=0 && valueColor<sectLen)
        {
            // red!
            valueRed = 1000 - valueColor * 1000 / sectLen;
            valueRed = rgbValueTrim(valueRed);
            valueGreen = valueColor * 1000 / sectLen;
            valueBlue = 0;
        }
        else if (valueColor>=sectLen && valueColor<sectLen*2)
        {
            // green
            valueRed = 0;
            valueGreen = 1000 - (valueColor-sectLen) * 1000 / sectLen;
            valueGreen = rgbValueTrim(valueGreen);
            valueBlue = (valueColor-sectLen) * 1000 / sectLen;
        }
        else
        {
            // The last branch also takes positions past 3*sectLen; with max 301 and valueColor
            // 301, red is 1010 and is clamped to 1000.
            valueRed = (valueColor-sectLen*2) * 1000 / sectLen;
            valueRed = rgbValueTrim(valueRed);
            valueGreen = 0;
            valueBlue = 1000 - (valueColor-sectLen*2) * 1000 / sectLen;

            Log.d(TAG, "Color Changed::Red=" +valueRed+",Green="+valueGreen+",Blue="+valueBlue+",valueColor="+valueColor);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_lamp);

        Intent intent = getIntent();
        devCtrl = (DevCtrl) intent.getSerializableExtra("DevCtrl");
        Log.i(TAG, "Dev naddr="+devCtrl.getNaddr()+",onoff="+devCtrl.isOnoff());


        // for delete device
        btnDelDevice = (Button) findViewById(R.id.button_delDevice);
        btnDelDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Delete Device:"+devCtrl.getMac());
                // The removal is only requested by MAC; the screen closes at once without waiting
                // for any result.
                AppManager.getInstance().doDelDeviceFromMesh(devCtrl.getMac());
                DevColorLampActivity.this.finish();
            }
        });

        // 如果是群组，隐藏删除按键，显示naddr的列表
        if (devCtrl.isMulti())
        {
            btnDelDevice.setVisibility(View.INVISIBLE);

        }

        btnLampMode = (Button)findViewById(R.id.button_mode);
        btnLampMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DevColorLampActivity.this, LampModeActivity.class);
                intent.putExtra("DevCtrl", devCtrl);
                startActivity(intent);
            }
        });


        btnTimerEdit =(Button)findViewById(R.id.button_timer);
        // 如果是群组，禁用定时编辑
        if (devCtrl.isMulti())
            btnTimerEdit.setEnabled(false);
        btnTimerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DevColorLampActivity.this,TimerListActivity.class);
                intent.putExtra("DevCtrl", devCtrl);
                startActivity(intent);
            }
        });

        textNaddr = (TextView)findViewById(R.id.textNaddr);

        // A single device shows its one naddr, while a group shows every naddr separated by
        // spaces, e.g. a list [3, 7] gives "3 7 ".
        if (!devCtrl.isMulti()) {
            textNaddr.setText("" + devCtrl.getNaddr());
        }
        else {
            String str="";
            List<Integer> list=devCtrl.getNaddrList();
            for (int i=0; i< list.size(); i++)
            {
                str=str+String.format("%d ",list.get(i));
            }
            textNaddr.setText(str);
        }
        textViewColor = (TextView) findViewById(R.id.textView_color);

       // Red matches the initial hue position 0, where calColor yields red 1000, green 0, blue 0.
       textViewColor.setBackgroundColor(Color.RED);

        seekBarColor = (SeekBar) findViewById(R.id.seekBarColor);
        seekBarColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only records the position; no command is sent while dragging, which avoids
                // flooding the mesh.
                valueColor = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Colors are computed and sent once per release, so the lamp and swatch change
                // only when the finger lifts.
                calColor();
                // Rescales 0..1000 to 0..255 with integer math, e.g. 500 becomes 127.
                textViewColor.setBackgroundColor(Color.argb(255,
                        valueRed*255/1000,
                        valueGreen*255/1000,
                        valueBlue*255/1000
                        ));
                Log.i(TAG,"Color Changed::Red=" +valueRed+",Green="+valueGreen+",Blue="+valueBlue);
                if (!devCtrl.isMulti()) {
                    AppManager.getInstance().doSetLampColor(false, devCtrl.getNaddr(), valueRed, valueGreen);
                }
                else
                {
                    AppManager.getInstance().doMultiSetLampColor(devCtrl.getNaddrList(),valueRed,valueGreen);
                }
            }
        });

        seekBarLevel = (SeekBar) findViewById(R.id.seekBarLevel);
        seekBarLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueLevel= progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The level is sent as the raw bar progress, with no rescaling.
                Log.i(TAG,"Level Changed::Level=" +valueLevel);
                if (!devCtrl.isMulti()) {
                    AppManager.getInstance().doSetLampLevel(false, devCtrl.getNaddr(), valueLevel);
                }
                else
                {
                    AppManager.getInstance().doMultiSetLampLevel(devCtrl.getNaddrList(),valueLevel);
                }
            }
        });

        switchOnoff = (Switch) findViewById(R.id.switchOnoff);
        switchOnoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // This listener also fires for programmatic changes of the checked state, so the
                // setChecked call below can send a command.
                valueOnoff= isChecked;
                Log.i(TAG,"Onoff Changed::Onoff=" +valueOnoff);
                if (!devCtrl.isMulti()) {
                    AppManager.getInstance().doSetLampOnoff(false, devCtrl.getNaddr(), valueOnoff);
                }
                else
                {
                    AppManager.getInstance().doMultiSetLampOnoff(devCtrl.getNaddrList(),valueOnoff);
                }
            }
        });

        switchWightOnoff = (Switch) findViewById(R.id.switchWightOnoff);
        switchWightOnoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                valueWightOnoff= isChecked;
                Log.i(TAG,"WightOnoff Changed::Wight Onoff=" +valueWightOnoff);
                if (!devCtrl.isMulti()) {
                    // The white on/off setting goes through its own AppManager calls, separate
                    // from the main power switch.
                    AppManager.getInstance().doSetLampWightOnoff(false, devCtrl.getNaddr(), valueWightOnoff);
                }
                else
                {
                    AppManager.getInstance().doMultiSetLampWightOnoff(devCtrl.getNaddrList(),valueWightOnoff);
                }
            }
        });

        // initial control values
        valueRed = 0;
        valueGreen= 0;
        valueBlue = 0;
        // Full level by default. setProgress triggers onProgressChanged, which only updates
        // valueLevel, so no level command is sent here.
        valueLevel = 1000;
        valueOnoff = devCtrl.isOnoff();
        valueWightOnoff= true;

        seekBarLevel.setProgress(valueLevel);
        // If the device is reported on, this changes the switch from its unchecked default and
        // triggers the listener, which sends an on command.
        switchOnoff.setChecked(valueOnoff);

        MeshDevHelper.getInstance().registListener(MeshDevHelper.TYPE_MESHDEV_RECV, listener);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Stops result toasts while the screen is not visible.
        MeshDevHelper.getInstance().unregistListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again when the screen comes back after onStop removed the listener.
        MeshDevHelper.getInstance().registListener(MeshDevHelper.TYPE_MESHDEV_RECV, listener);
    }

    MeshDevHelper.MeshDevListener listener = new MeshDevHelper.MeshDevListener() {
        @Override
        public void meshDevRecved(final String cmd,int saddr, final boolean state,Object recvPara) {
            Log.i(TAG, "meshDevRecved:cmd="+cmd+","+saddr+","+state);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, cmd "X" with state true shows "X is finished OK".
                    Toast ts = Toast.makeText(DevColorLampActivity.this.getBaseContext(),
                            cmd + " is finished "+(state?"OK":"Failed"),
                            Toast.LENGTH_LONG);
                    ts.show();
                }
            });
        }
    };
}
