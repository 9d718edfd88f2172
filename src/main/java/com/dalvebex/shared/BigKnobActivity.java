package com.dalvebex.shared;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvebex.usw_movi_v2_android.R;

/*
 *  This activity displays a large knob control only.  
 *  It also allows changes via increment and decrement buttons
 *  
 */
public class BigKnobActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must set both extras. key names the parameter and is shown upper-cased as the
		// title; saveType tells the knob how to read and store the value.
		key = (String) getIntent().getExtras().get("key"); // Send the key with the intent
		saveType = (String) getIntent().getExtras().get("saveType");
		setContentView(R.layout.activity_big_knob);
		((TextView) findViewById(R.id.bn_title_text)).setText((key)
				.toUpperCase());
		bigKnob = (BigKnobCTRL) findViewById(R.id.bn_Knob);
		bigKnob.setKey(key, saveType);
	}

	public void onClickInfo(View v) {
		UI.showInfo(key, this); // Use setting's description for this parameter
	}

	// This is called by the buttons defined in the layout for increment/decrement
	// adjustment.
	public void onClickIncButton(View v) {
		// Each press moves the value by 1 / scale, clamped to range, and sends it at once.
		bigKnob.jogUp();
	}

	public void onClickDecButton(View v) {
		bigKnob.jogDown();
	}

	private String key, saveType;
	private BigKnobCTRL bigKnob;
}
