/*
 * Lets the user pick one of fourteen lamp modes and tune its speed and color for the single device
 * or device group carried in the launching intent. Each mode button records the mode id, turns the
 * color bar on or off, resets both bars and sends the mode with speed -1. The bar listeners copy
 * progress into shared fields while dragging and send a command only when the touch ends. Speed
 * commands reuse the last clicked mode, and color commands go through calColor, which turns the
 * bar position into red, green and blue levels.
 */
package com.hf.meshdemo.demo;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppManager;

public class LampModeActivity extends BaseMeshActivity {
	private static final String TAG = "MESH::" + LampModeActivity.class.getSimpleName();
	private SeekBar seekBarModeColor, seekBarModeSpeed;
	/**
	 * valueColor and valueSpeed mirror the bars' current progress; the three RGB fields hold
	 * levels from 0 to 1000 that calColor sets.
	 */
	private int modeId, valueColor, valueSpeed, valueRed, valueGreen,
			valueBlue;
	private DevCtrl devCtrl;
	/**
	 * Selects a mode locally and on the device or devices before any speed or color is chosen.
	 */
	private void btnModeClicked(final int mode_id) {
		this.modeId = mode_id;

		// The color bar is enabled only for modes 1, 2, 13 and 14; the speed bar is enabled for
		// every mode.
		if (mode_id == 1 || mode_id == 2 || mode_id == 13 || mode_id == 14) {
			seekBarModeColor.setEnabled(true);
		} else {
			seekBarModeColor.setEnabled(false);
		}		
		seekBarModeSpeed.setEnabled(true);

		// Resetting progress also resets valueColor and valueSpeed through the change listeners,
		// but sends nothing, since commands go out only on touch release.
		seekBarModeColor.setProgress(0);
		seekBarModeSpeed.setProgress(0);

		// isMulti decides between one address and the address list; -1 is passed as the speed when
		// a mode is first selected.
		if (!devCtrl.isMulti()) {
			AppManager.getInstance().doSetLampMode(false, devCtrl.getNaddr(),
					mode_id, -1);
		} else {
			AppManager.getInstance().doMultiSetLampMode(
					devCtrl.getNaddrList(), mode_id, -1);
		}
	}

	// trim
	private int RGB_valueTrim(int y) {
		// Clamps a level to 0..1000.
		if (y > 1000)
			return 1000;
		if (y < 0)
			return 0;
		return y;
	}
	
	/**
	 * Splits the bar into three sections of MAX/3 and blends two channels in each. With MAX 300,
	 * sectLen is 100; valueColor 150 lands in the second section and gives red 0, green 500, blue
	 * 500.
	 */
	private void calColor() {
		final int MAX = seekBarModeColor.getMax();
		final int sectLen = MAX / 3;

		// red
		if (valueColor >= 0 && valueColor < sectLen) {
			// In the first section red falls as green rises; valueColor 50 with sectLen 100 gives
			// red 500, green 500.
			valueRed = 1000 - (valueColor) * 1000 / sectLen;
			valueRed = RGB_valueTrim(valueRed);
			valueGreen = (valueColor) * 1000 / sectLen;
			valueBlue = 0;
		}
		// green
		else if (valueColor >= sectLen && valueColor < sectLen * 2) {
			valueRed = 0;
			valueGreen = 1000 - (valueColor - sectLen) * 1000 / sectLen;
			valueGreen = RGB_valueTrim(valueGreen);
			valueBlue = (valueColor - sectLen) * 1000 / sectLen;
		}
		// blue
		else {
			// The last section also takes any remainder when MAX is not a multiple of 3, which can
			// push red past 1000, hence the trim; at valueColor 300 with sectLen 100 red is 1000
			// and blue 0.
			valueRed = (valueColor - sectLen * 2) * 1000 / sectLen;
			valueRed = RGB_valueTrim(valueRed);
			valueGreen = 0;
			valueBlue = 1000 - (valueColor - sectLen * 2) * 1000 / sectLen;
			Log.d(TAG, "Color Changed::Red=" + valueRed + ",Green=" + valueGreen
					+ ",Blue=" + valueBlue+",valueColor="+valueColor);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode);

		// The launching intent must carry a DevCtrl under the key "DevCtrl".
		devCtrl = (DevCtrl) getIntent().getSerializableExtra("DevCtrl");
		Log.i(TAG, "Dev naddr=" + devCtrl.getNaddr() + ",onoff="
				+ devCtrl.isOnoff());

		seekBarModeColor = (SeekBar) findViewById(R.id.seekBarModeColor);
		seekBarModeSpeed = (SeekBar) findViewById(R.id.seekBarModeSpeed);
		seekBarModeSpeed
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Sending only on release gives one command per drag rather than one per
						// progress step.
						Log.i(TAG, "Level Changed::Level=" + valueSpeed);

						if (!devCtrl.isMulti()) {
							// modeId is whatever button was last clicked, or 0 if none has been
							// clicked yet.
							AppManager.getInstance().doSetLampMode(false,
									devCtrl.getNaddr(), modeId, valueSpeed);
						} else {
							AppManager.getInstance().doMultiSetLampMode(
									devCtrl.getNaddrList(), modeId, valueSpeed);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						valueSpeed = progress;
					}
				});

		seekBarModeColor
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// calColor must run first so the RGB fields match the final bar position.
						calColor();
						Log.i(TAG, "Color Changed::Red=" + valueRed
								+ ",Green=" + valueGreen + ",Blue="
								+ valueBlue);

						if (!devCtrl.isMulti()) {
							// Only red and green are passed on; blue is computed and logged but
							// not sent.
							AppManager.getInstance().doSetLampModeDiyColor(
									false, devCtrl.getNaddr(), valueRed,
									valueGreen);
						} else {
							AppManager.getInstance()
									.doMultiSetLampModeDiyColor(
											devCtrl.getNaddrList(), valueRed,
											valueGreen);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						valueColor = progress;
					}
				});

		// Each button passes its own fixed mode id, from 1 through 14.
		Button btn_mode_1 = (Button) findViewById(R.id.btn_mode_1);
		btn_mode_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(1);
			}
		});

		Button btn_mode_2 = (Button) findViewById(R.id.btn_mode_2);
		btn_mode_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(2);
			}
		});

		Button btn_mode_3 = (Button) findViewById(R.id.btn_mode_3);
		btn_mode_3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(3);
			}
		});
		Button btn_mode_4 = (Button) findViewById(R.id.btn_mode_4);
		btn_mode_4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(4);
			}
		});
		Button btn_mode_5 = (Button) findViewById(R.id.btn_mode_5);
		btn_mode_5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(5);
			}
		});
		Button btn_mode_6 = (Button) findViewById(R.id.btn_mode_6);
		btn_mode_6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(6);
			}
		});
		Button btn_mode_7 = (Button) findViewById(R.id.btn_mode_7);
		btn_mode_7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(7);
			}
		});
		Button btn_mode_8 = (Button) findViewById(R.id.btn_mode_8);
		btn_mode_8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(8);
			}
		});
		Button btn_mode_9 = (Button) findViewById(R.id.btn_mode_9);
		btn_mode_9.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(9);
			}
		});
		Button btn_mode_10 = (Button) findViewById(R.id.btn_mode_10);
		btn_mode_10.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(10);
			}
		});
		Button btn_mode_11 = (Button) findViewById(R.id.btn_mode_11);
		btn_mode_11.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(11);
			}
		});

		Button btn_mode_12 = (Button) findViewById(R.id.btn_mode_12);
		btn_mode_12.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(12);
			}
		});
		Button btn_mode_13 = (Button) findViewById(R.id.btn_mode_13);
		btn_mode_13.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(13);
			}
		});
		Button btn_mode_14 = (Button) findViewById(R.id.btn_mode_14);
		btn_mode_14.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnModeClicked(14);
			}
		});
	}

	/**
	 * onResume and onPause only delegate to the base class.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
