/*
 * Tabbed configuration screen built from MimicFragment and GeneralWifiFragment, whose click
 * handlers open the save/load or compass calibration screens, or a FlashDialog to read or write
 * the configuration.
 */
package com.dalvebex.cfg_Mimic;

import android.content.Intent;
import android.view.View;

import com.dalvebex.cfg_general.CompassCal;
import com.dalvebex.cfg_general.GeneralWifiFragment;
import com.dalvebex.cfg_save_load.SaveLoadActivity;
import com.dalvebex.connect.Persistence;
import com.dalvebex.shared.FlashDialog;
import com.dalvebex.shared.TabbedActivity;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class MimicActivity extends TabbedActivity {

	public MimicActivity() {
		super(R.layout.activity_mimic, new MimicFragment(), new GeneralWifiFragment(), null);
	}

	public void onClickSaveLoad(View v) {
		// SaveLoadActivity opens only when Persistence.checkSdWithMsg(this) returns false;
		// otherwise nothing is started.
		if(!Persistence.checkSdWithMsg(this)) {
			Intent i = new Intent(this, SaveLoadActivity.class);
			startActivity(i);
		}
	}
	
	public void onClickCompassCalMimic(View v) {
		Intent i = new Intent(this, CompassCal.class);
		startActivity(i);
	}
	
	public void onClickRead(View v) {
		// Read and write both use FlashDialog and differ only in the first argument (0 here, 1 in
		// onClickWrite) and the title string.
		new FlashDialog(0, S.getString(R.string.menu_read_config), this);
	}

	public void onClickWrite(View v) {
		new FlashDialog(1, S.getString(R.string.menu_write_config), this);
	}
}
