/*
 * Tab for setting or resetting the device's WiFi SSID and password; the result goes out as a
 * configuration packet, after which the activity closes. onCreateView finds the three fields,
 * limits the SSID to what generateSSIDValid keeps, and wires the buttons. onResume fills the SSID
 * from the phone's current WiFi connection and hides the blocking overlay only when logged on over
 * WiFi. It also registers a receiver for "onConnectionStatusChanged" that reruns onResume, so the
 * field and overlay follow the connection, and onPause drops that receiver. Both send actions pass
 * through a yes/no UserDialog.
 */
package com.dalvebex.cfg_general;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvebex.connect.Persistence;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class GeneralWifiFragment extends Fragment {
	private EditText ssidEditText;
	private EditText passwordEditText;
	private EditText passwordConfirmEditText;

	private NewConReceiver receiverCon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_general_wifi, container, false);
		ssidEditText = (EditText) v.findViewById(R.id.ssidEditText);
		passwordEditText = (EditText) v.findViewById(R.id.passwordEditText);
		passwordConfirmEditText = (EditText) v.findViewById(R.id.passwordConfirmEditText);

		// SSID: keep only valid characters
		ssidEditText.addTextChangedListener(new TextWatcher(){
		    @Override
		    public void afterTextChanged(Editable e) {
		    	// setText fires this watcher again, but the second pass finds nothing to change,
		    	// so the equals check ends the recursion; the cursor then goes to the end of the
		    	// cleaned text.
		    	String v = S.globals().generateSSIDValid(e.toString());
		    	
		    	if(!v.equals(e.toString())) {
		    		ssidEditText.setText(v);
		    		ssidEditText.setSelection(v.length());
		    	}
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});

		// click for buttons and overlay
		v.findViewById(R.id.gw_apply_btn).setOnClickListener( new doSSIDClick() );
		v.findViewById(R.id.gw_reset_btn).setOnClickListener( new doResetClick() );
		v.findViewById(R.id.gw_overlay).setOnClickListener( new doNothingClick() );
		v.findViewById(R.id.textResetInfo).setOnClickListener(new doSSIDInfoClick());

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistered and nulled together, so neither onResume nor a second pause unregisters the
		// same receiver twice.
		if(receiverCon != null)
		{
			getActivity().unregisterReceiver(receiverCon);
			receiverCon = null;
		}
	}

	/**
	 * Built from the field text at each call; doSSIDClick treats an empty array as bad input.
	 */
	private byte[] getPacket() {
		return S.globals().generateSSIDPacket(ssidEditText.getText().toString(), passwordEditText.getText().toString());
	}

	@Override
	public void onResume() {
		WifiManager wifiManager = (WifiManager) S.context().getSystemService(Context.WIFI_SERVICE);
		// Only a WiFi connection while logged on yields an SSID to show; otherwise the overlay is
		// shown and the fields keep their text.
		if(S.globals().isLoggedOn() && S.persist().getConnectionType() == Persistence.CON_WIFI) {
			// grab the ssid for the logged in connection
			String s = wifiManager.getConnectionInfo().getSSID();

			// getSSID wraps UTF-8 names in double quotes, e.g. "\"Cam\"" becomes Cam; a name
			// without surrounding quotes is kept as is.
			if(s.startsWith("\"") && s.endsWith("\"")) {
				s = s.substring(1, s.length()-1);
			}

			ssidEditText.setText(s);

			// getView can be null, so the overlay changes only when a view exists.
			View v = getView();
			if(v != null)
				v.findViewById(R.id.gw_overlay).setVisibility(View.GONE);
		} else {
			View v = getView();
			if(v != null)
				v.findViewById(R.id.gw_overlay).setVisibility(View.VISIBLE);
		}

		// register for reconnection events, replacing any receiver still registered
		if(receiverCon != null)
			getActivity().unregisterReceiver(receiverCon);
		receiverCon = new NewConReceiver();
		getActivity().registerReceiver(receiverCon, new IntentFilter("onConnectionStatusChanged"));

		super.onResume();
	}

	/**
	 * The listener makes the overlay consume taps, which are only logged.
	 */
	public class doNothingClick implements View.OnClickListener {
		@Override
		public void onClick(View v) { Dbg.log("Wifi overlay active"); }
	}

	public class doSSIDClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The checks run in order: empty packet first, then password mismatch, and only after
			// both pass the confirmation dialog.
			if(getPacket().length == 0) {
				Toast.makeText(getActivity(), R.string.ssid_error_entry, Toast.LENGTH_LONG).show();
			} else if(!passwordConfirmEditText.getText().toString().equals(passwordEditText.getText().toString())) {
				Toast.makeText(getActivity(), R.string.ssid_error_pw_match, Toast.LENGTH_LONG).show();
			} else {
				new UserDialog(R.string.ssid_set_message);
			}
		}
	}

	public class doResetClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			new UserDialog(R.string.ssid_reset_message);
		}
	}

	public class doSSIDInfoClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			UI.showInfo("ssid_reset", getActivity());
		} 
	}

	/**
	 * AlertDialog builder that shows itself when constructed. msg, a string resource id, chooses
	 * what Yes does: send the reset packet or the packet from the current fields, then finish the
	 * activity. No only closes the dialog.
	 */
	private class UserDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
		final int msg;

		public UserDialog(int msg) {
			super(getActivity());
			setMessage(msg);

			this.msg = msg;

			setPositiveButton(S.getString(R.string.generic_yes), this);
			setNegativeButton(S.getString(R.string.generic_no), this);
			show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// The two ids are tested separately, and any other msg sends nothing.
				if(msg == R.string.ssid_reset_message) {
					S.connection().sendConfigurationPacket(S.globals().generateSSIDResetPacket());
					getActivity().finish();
				}

				if(msg == R.string.ssid_set_message) {
					S.connection().sendConfigurationPacket(getPacket());
					getActivity().finish();
				}
			}
		}
	}

	/**
	 * Calling onResume from here also unregisters this receiver and registers a new one in its
	 * place.
	 */
	private class NewConReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// we don't care if we are connected or not we just sync the SSID TextView with the current connection if any
			onResume();
		}
	}
}
