package com.dalvebex.shared;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvebex.service_noedit.ParameterStructure;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

/*
 *  This activity displays a larger list control and is used for selection via a list of options.  
 *  It allows for many more options than can be displayed on the simple select control.
 *  It doesn't have increment and decrement buttons and waits for a user clicked selection.
 *  
 */
public class BigListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must pass key; it selects the parameter, the title and the broadcast action.
		key = (String) getIntent().getExtras().get("key");
		setContentView(R.layout.activity_big_list);

		ParameterStructure ps = S.globals().getParameter(key);

		if (ps != null) {
			listView = (ListView) findViewById(R.id.bl_selections);
			listView.setOnItemClickListener(new OnNamesListViewClick());
			// listView is only set when the parameter exists. showVal relies on the same lookup to
			// avoid touching it otherwise.
			listView.setAdapter(new ArrayAdapter<String>(this,
					R.layout.big_list_style, android.R.id.text1, ps
							.getSelectionOptions()));
		}
		((TextView) findViewById(R.id.bl_title_text)).setText((key)
				.toUpperCase());

		S.comms().changeValue(0L, key); // Request an update on this parameter
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume. Both receivers sit on the application context, so each pause must
		// undo the registration made by the matching resume.
		if (receiver != null) {
			getApplicationContext().unregisterReceiver(receiver);
		}
		if (receiverCon != null) {
			getApplicationContext().unregisterReceiver(receiverCon);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(key);
		receiver = new ParameterChangeReceiver();
		getApplicationContext().registerReceiver(receiver, filter);

		receiverCon = new NewConReceiver();
		getApplicationContext().registerReceiver(receiverCon,
				new IntentFilter("onConnectionStatusChanged"));
		
		// Shows the stored value at once; the request that follows refreshes it when the update
		// arrives.
		showVal();			//show the stored value on display
		S.comms().changeValue(0L, key); //request an update
	}

	public void onClickInfo(View v) {
		UI.showInfo(key, this); // Use setting's description for this parameter
	}

	private ListView listView;

	private void showVal() {
		ParameterStructure ps = S.globals().getParameter(key);
		if (ps != null) {
			// List position is value + 1, the inverse of the position - 1 sent on click; e.g.
			// value 0 checks row 1.
			listView.setItemChecked((int) ps.getValue() + 1, true);
		}
	}

	private class OnNamesListViewClick implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only sends the new value. The check mark moves when the parameter broadcast comes
			// back.
			S.comms().changeValueAbsolute((position - 1), key);
		}
	}

	private class ParameterChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			showVal();
		}
	}

	private class NewConReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlike the knob, this asks again on any connection change without checking the
			// log-on state.
			S.comms().changeValue(0L, key); // Request an update on this parameter
		}
	}

	private String key;
	private ParameterChangeReceiver receiver;
	private NewConReceiver receiverCon;
}
