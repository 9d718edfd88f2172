/*
 * Shows a screen whose tabs_fragHolder container holds one MajesticFragment, placed there by a
 * replace transaction on every creation. The info button opens UI.showInfo with the "majestic"
 * key.
 */
package com.dalvebex.cfg_majestic;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.R;

public class MajesticActivity extends Activity {
	private int selTab = 0;
	private int prevSelTab = 0;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_majestic);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		MajesticFragment fr;
			fr = new MajesticFragment();
			
		// Using replace instead of add removes any fragment already in the holder, so recreating
		// the activity does not stack copies.
		fragmentTransaction.replace(R.id.tabs_fragHolder, fr);
		fragmentTransaction.commit();
		return;
	}


	public void onClickInfo(View v) {
		UI.showInfo("majestic", this);
		return;
	}

}
