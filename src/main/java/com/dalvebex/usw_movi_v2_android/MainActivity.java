/*
 * Main screen of the app. A polling thread runs while the screen is resumed. Every 500 ms it posts
 * a UI-thread task that refreshes the connect button and the battery, status and warning readouts
 * from S's shared state. A receiver on the application context listens for
 * "onConnectionStatusChanged" broadcasts. When logged on, each broadcast starts a check thread
 * that may show the Timelapse or Target dialog and sets the title image. Button handlers open
 * other screens based on persisted settings, and the storage permission request leads to creating
 * the required directories.
 */
package com.dalvebex.usw_movi_v2_android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvebex.cfg_Mimic.MimicActivity;
import com.dalvebex.cfg_target.TargetActivity;
import com.dalvebex.cfg_timelapse.TlActivity;
import com.dalvebex.connect.Persistence;
import com.dalvebex.connectUI.BluetoothConnectActivity;
import com.dalvebex.connectUI.WifiConnectActivity;
import com.dalvebex.monitor.MonitorActivity;
import com.dalvebex.monitor.MonitorStatusFragment;
import com.dalvebex.service_noedit.IndicatorStructure;
import com.dalvebex.service_noedit.ProgressBarStructure;

public class MainActivity extends AppCompatActivity {
	/**
	 * Matched in onRequestPermissionsResult; results for any other code are passed to super.
	 */
	private static final int REQ_CODE=1;

	private NewConReceiver receiverCon;
	private ServiceThread serviceThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// permitAll lifts every StrictMode thread check for the main thread, so disk or network
		// calls made from UI callbacks, such as the directory check in onResume, are not flagged.
		if(android.os.Build.VERSION.SDK_INT>9){
			StrictMode.ThreadPolicy tPolicy=new
					StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(tPolicy);
		}

		// Tapping the whole indicator block opens the monitor, the same target as onClickMonitor.
		View progressBars = findViewById(R.id.ma_indicators);
		assert progressBars != null;
		progressBars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, MonitorActivity.class);
				startActivity(i);
			}
		});

		// Runtime permission requests exist only from API 23; the answer comes back through
		// onRequestPermissionsResult with REQ_CODE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CODE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			// Exceptions are dropped so resume continues, for example before storage access is
			// granted; a later grant calls this again.
			S.persist().ensureAllRequiredDirectoriesExist();
		}catch(Exception e){}
		receiverCon=new NewConReceiver();
		// A new receiver is registered on the application context on every resume, so onPause must
		// unregister it on that same context.
		this.getApplicationContext().registerReceiver(receiverCon,new IntentFilter("onConnectionStatusChanged"));
		// A new polling thread is started on every resume, and it runs until onPause sets its
		// cancelThread.
		serviceThread = new ServiceThread();
		serviceThread.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The thread sees the flag only between iterations, so it can post one more UI update up
		// to 500 ms after pause.
		serviceThread.cancelThread = true;
		if (receiverCon != null) {
			this.getApplicationContext().unregisterReceiver(receiverCon);
		}
	}

	/**
	 * Picks the connect screen from the persisted connection type; any other type does nothing.
	 */
	public void onClickConnect(View v) {
		switch (S.persist().getConnectionType()) {
			case Persistence.CON_BT:
				startActivity(new Intent(this, BluetoothConnectActivity.class));
				break;
			case Persistence.CON_WIFI:
				startActivity(new Intent(this, WifiConnectActivity.class));
				break;
			default:
				break;
		}
	}

	public void onClickAbout(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void onClickMonitor(View v) {
		startActivity(new Intent(this, MonitorActivity.class));
	}

	/**
	 * The mimic setting chooses between MimicActivity and ConfigActivity.
	 */
	public void onClickConfig(View v) {
		if (S.persist().isMimic()) {
			startActivity(new Intent(this, MimicActivity.class));
		} else {
			startActivity(new Intent(this, ConfigActivity.class));
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQ_CODE:
				// an empty result means the request was cancelled
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Dbg.log("Permission was not granted for SD access!");
				} else {
					S.persist().ensureAllRequiredDirectoriesExist();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * "Open" starts TargetActivity; any other button writes 0.0 to "Target Enable".
	 */
	private class TargetDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
		public TargetDialog() {
			super(MainActivity.this);
			this.setTitle("MoVI is in Target mode.");
			this.setMessage("Do you wish to exit Target mode or open Target screen?");
			this.setPositiveButton("Open", this);
			this.setNegativeButton("Exit", this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent i = new Intent(MainActivity.this, TargetActivity.class);
				MainActivity.this.startActivity(i);
			} else {
				S.comms().changeValueAbsolute(0.0, "Target Enable");
			}
		}
	}

	/**
	 * "Open" starts TlActivity; any other button writes 0.0 to "Shooting Mode".
	 */
	private class TimelapseDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
		public TimelapseDialog() {
			super(MainActivity.this);
			this.setTitle("MoVI is in Timelapse mode.");
			this.setMessage("Do you wish to exit Timelapse mode or open Timelapse screen?");
			this.setPositiveButton("Open", this);
			this.setNegativeButton("Exit", this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent i = new Intent(MainActivity.this, TlActivity.class);
				MainActivity.this.startActivity(i);
			} else {
				S.comms().changeValueAbsolute(0.0, "Shooting Mode");
			}
		}
	}

	private class TimelapseAndTargetCheckThread extends Thread {
		@Override
		public void run() {
			// The 200 ms pause below separates this call from the reads that decide which dialogs
			// to show.
			S.comms().changeValue(0L, "Target Enable");
			try {
				TimelapseAndTargetCheckThread.sleep(200);
			} catch (InterruptedException e) {
			}

			if (S.comms().tl().isTlMode_RoundTrip()) {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						new TimelapseDialog().show();
					}
				});
			}

			// Any nonzero value shows the dialog, and both dialogs can be shown by one run.
			if (S.comms().getSafeParameterVal("Target Enable") != 0) {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						new TargetDialog().show();
					}
				});
			}

			// The title image follows the mimic setting and is set again after every connection
			// change.
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					ImageView title = (ImageView) MainActivity.this.findViewById(R.id.ma_title_image);
					if (S.persist().isMimic()) {
						title.setImageResource(R.drawable.mimic_title_2x);
					} else {
						title.setImageResource(R.drawable.movi_title_2x);
					}
					title.invalidate();
				}
			});
		}
	}

	/**
	 * Starts a new check thread for each broadcast, but only while logged on.
	 */
	private class NewConReceiver extends BroadcastReceiver {    //connected oder disconnected
		@Override
		public void onReceive(Context c, Intent i) {
			if (S.globals().isLoggedOn()) {
				new TimelapseAndTargetCheckThread().start();
			}
		}
	}

	private class ServiceThread extends Thread {
		// Each thread has its own flag, so a quick pause and resume stops the old one.
		volatile boolean cancelThread;

		public void run() {
			// Each pass posts one UI refresh and then sleeps 500 ms, giving about two refreshes
			// per second.
			while (!cancelThread) {
				MainActivity.this.runOnUiThread(new Runnable() {
					@SuppressLint("SetTextI18n")
					public void run() {
						Button connectButton = ((Button) findViewById(R.id.deviceConnectButton));
						// The label shows the connected device name; the text is white when
						// connected and appCyan otherwise.
						connectButton.setText(S.connection().getConnectedDeviceName());
						if (S.globals().connected) {
							connectButton.setTextColor(Color.WHITE);
						} else {
							connectButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.appCyan));
						}

						// Only entry 0 is shown; when either entry is null its views keep their
						// previous text.
						IndicatorStructure indicator = S.globals().getStatusIndicator(0);
						ProgressBarStructure progressBar = S.globals().getProgressBar(0);

						if (progressBar != null) {
							((TextView) findViewById(R.id.ma_battery_title)).setText(progressBar.getTitle().toUpperCase());
							// When not logged on, the value shows the generic default string
							// instead of live data.
							if (S.globals().isLoggedOn()) {
								((TextView) findViewById(R.id.ma_battery_val)).setText(progressBar.getFormattedValue());
							} else {
								((TextView) findViewById(R.id.ma_battery_val)).setText(R.string.generic_default);
							}
						}

						if (indicator != null) {
							((TextView) findViewById(R.id.ma_status_title)).setText(indicator.getTitle().toUpperCase());
							if (S.globals().isLoggedOn()) {
								((TextView) findViewById(R.id.ma_status_val)).setText(indicator.getFormattedValue());
							} else {
								((TextView) findViewById(R.id.ma_status_val)).setText(R.string.generic_default);
							}
						}
						((TextView) findViewById(R.id.ma_warn_title)).setText(R.string.main_warnings);
						if (S.globals().isLoggedOn()) {
							((TextView) findViewById(R.id.ma_warn_val)).setText(MonitorStatusFragment.calculateWarnings());
						}else{
							((TextView) findViewById(R.id.ma_warn_val)).setText(R.string.generic_default);
						}
					}
				});
				try {
					// An interrupt only cuts the sleep short; the loop ends only through
					// cancelThread.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
