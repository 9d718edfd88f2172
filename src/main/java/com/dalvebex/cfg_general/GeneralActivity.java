/*
 * Tabbed general-settings screen holding the main, expert and WiFi fragments; its info button
 * calls UI.showInfo with the key "general_ios".
 */
package com.dalvebex.cfg_general;

import android.view.View;

import com.dalvebex.shared.TabbedActivity;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.R;

public class GeneralActivity extends TabbedActivity {

	public GeneralActivity() {
		super(R.layout.activity_general, new GeneralMainFragment(), new GeneralExpertFragment(), new GeneralWifiFragment());
	}

	@Override
	public void onClickInfo(View v) {
		UI.showInfo("general_ios", this);
	}


}
