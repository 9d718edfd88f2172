/*
 * Monitor screen with status, chart and terminal tabs, an info button and an update button that
 * opens the firmware flash screen.
 */
package com.dalvebex.monitor;

import android.content.Intent;
import android.view.View;

import com.dalvebex.connect.Persistence;
import com.dalvebex.shared.TabbedActivity;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.R;

public class MonitorActivity extends TabbedActivity {

	public MonitorActivity() {
		super(R.layout.activity_monitor, new MonitorStatusFragment(), new MonitorChartFragment(), new MonitorTerminalFragment());
	}

	@Override
	public void onClickInfo(View view){
		UI.showInfo("monitor", this);

	}

	public void onClickUpdate(View view){
		// The connection check runs only when checkSdWithMsg returns false, and the flash screen
		// opens only when both checks pass.
		if(!Persistence.checkSdWithMsg(this)) if(UI.checkConnectionWithMsg()){
			Intent intent = new Intent(this, FwLegacyFlashActivity.class);

			startActivity(intent);
		}
	}
}
