/*
 * Shows a list of text lines built from every known parameter for Globals.ID_INFO, and rebuilds it
 * whenever a broadcast with action PN.SERIAL_NUMBER arrives while the screen is resumed. On each
 * resume it redraws at once and then sends a change for PN.LICENSE_TYPE.
 */
package com.dalvebex.usw_movi_v2_android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalvebex.service_noedit.Globals;
import com.dalvebex.service_noedit.PN;
import com.dalvebex.service_noedit.ParameterStructure;

import java.util.ArrayList;

/**
 * Lists what the device reports about itself: every parameter of the message that holds the
 * licence type, serial number, calibration date and software revision.
 */
public class AboutActivity extends Activity {
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showValues();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered on the application context, so onPause must unregister it
		// from that same context.
		getApplicationContext().registerReceiver(receiver, new IntentFilter(PN.SERIAL_NUMBER));
		// Fills the list straight away, before any broadcast arrives.
		showValues();
		S.comms().changeValue(0, PN.LICENSE_TYPE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getApplicationContext().unregisterReceiver(receiver);
	}

	private void showValues() {
		ArrayList<String> lines = new ArrayList<String>();
		// Each parameter appends its lines to one fresh list, and a new adapter replaces the old
		// one, so earlier lines never linger.
		for (ParameterStructure ps : S.globals().parameters) {
			ps.getLicenseValue(lines, Globals.ID_INFO);
		}
		((ListView) findViewById(R.id.about_list)).setAdapter(new ArrayAdapter<String>(this, R.layout.listview_single, lines));
	}
}
