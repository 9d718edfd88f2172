package com.dalvebex.monitor;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.nio.charset.StandardCharsets;

/**
 * Terminal tab: lines typed go to the device, text it sends is shown.
 */
public class MonitorTerminalFragment extends Fragment implements S.TerminalUiCallBack {
	private TextView tvText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_monitor_terminal, container, false);

		final EditText etInput = (EditText) view.findViewById(R.id.mt_input);
		tvText = (TextView) view.findViewById(R.id.mt_text);

		view.findViewById(R.id.mt_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A line goes out with its newline; the input is cleared for the next one.
				String line = etInput.getText().toString() + "\n";
				S.comms().sendPacketTerm(line.getBytes(StandardCharsets.US_ASCII));
				etInput.setText("");
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		S.registerUiCallback(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		S.unregisterUiCallback(this);
	}

	/**
	 * Called from the link's thread for each character received, so it is shown on the UI thread.
	 */
	@Override
	public void onDisplayText(final char b) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tvText.append(String.valueOf(b));
				}
			});
		}
	}
}
