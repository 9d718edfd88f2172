/*
 * Tabbed dual-operator screen that, while in the foreground, runs a StreamThread with selection 4
 * and registers itself as a chart UI callback, then undoes both on pause. Each onAddValues
 * callback is forwarded as an "onAddValues" broadcast. The bind button opens a FlashDialog, and
 * onResume dims and disables it when the "Radio Type" parameter exceeds 3.0.
 */
package com.dalvebex.cfg_dual_op;

import android.content.Intent;
import android.view.View;

import com.dalvebex.shared.FlashDialog;
import com.dalvebex.shared.TabbedActivity;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class DualOpActivity extends TabbedActivity implements S.ChartUiCallBack {
	private StreamThread sThread;

	public DualOpActivity() {
		super(R.layout.activity_dual_op, new DualOpSetupFragment(), new DualOpAdjustmentsFragment(), null);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the thread's loop, which ends after its current sleep, then clears streaming and
		// calls setupStream. sThread is set in onResume, which always runs before onPause.
		sThread.stayAlive = false;
		S.unregisterUiCallback(this);

		S.globals().streaming = false;
		S.comms().setupStream();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A fresh thread on every resume, because onPause told the previous one to stop.
		sThread = new StreamThread(4);
		sThread.start();

		S.registerUiCallback(this);
		
		final View v = findViewById(R.id.do_BindButton);
		if (v != null){
			// Any value above 3.0, such as 4, disables binding; 3.0 itself keeps the button
			// enabled.
			if( S.comms().getSafeParameterVal("Radio Type") > 3.0 ){
				v.setEnabled(false);
				//transparent bind button indicates disabled (in combination with setEnabled)
				v.setAlpha(0.1f);
			}
			else{
				v.setEnabled(true);
				v.setAlpha(1.0f);
			}
		}
	}

	@Override
	public void onClickInfo(View v) {
		UI.showInfo("dual_op", this);
	}

	@Override
	public void onAddValues() {
		Intent intent = new Intent();
		intent.setAction("onAddValues");
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in stopped
		// packages.
		sendBroadcast(intent);
	}

	@Override
	public void onUpdateSpektrum() { }
	@Override
	public void onUpdateGPS() { }

	public void onClickBind(View v) {
		new FlashDialog(32, S.getString(R.string.menu_bind_spektrum), this);
	}
}
