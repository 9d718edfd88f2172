/*
 * Builds one title/value row for each progress bar, status indicator and machine fail in Globals.
 * While the fragment is resumed, a thread refreshes those rows every 500 ms on the UI thread. The
 * refresh pairs row i with items().get(i), so the order in which items() lists them must not
 * change. calculateWarnings walks the same three lists and collects the titles of items for which
 * UI.update returns nonzero.
 */
package com.dalvebex.monitor;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.util.ArrayList;

/**
 * Status tab: every progress bar, status indicator and machine fail that Globals holds.
 */
public class MonitorStatusFragment extends Fragment {
	private UpdateThread uThread;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_monitor_status, container, false);
		LinearLayout list = (LinearLayout) view.findViewById(R.id.ms_list);
		// One title/value row per item.
		for (int i = 0; i < items().size(); i++) {
			inflater.inflate(R.layout.monitor_status_row, list, true);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new thread is made on each resume because onPause ends the old one and a Thread cannot
		// be started twice.
		uThread = new UpdateThread();
		uThread.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The loop only sees the flag after its current sleep, so one more refresh may be posted;
		// the null check on getView covers that.
		uThread.cancel = true;
	}

	/**
	 * Progress bars, status indicators and machine fails, in the order of the rows.
	 */
	private static ArrayList<Object> items() {
		ArrayList<Object> items = new ArrayList<Object>();
		// Each loop stops at the first null index, so items must sit at contiguous indices from 0.
		for (int i = 0; S.globals().getProgressBar(i) != null; i++) {
			items.add(S.globals().getProgressBar(i));
		}
		for (int i = 0; S.globals().getStatusIndicator(i) != null; i++) {
			items.add(S.globals().getStatusIndicator(i));
		}
		for (int i = 0; S.globals().getMachineFail(i) != null; i++) {
			items.add(S.globals().getMachineFail(i));
		}
		return items;
	}

	/**
	 * Refreshes the rows every 500 ms until onPause sets cancel.
	 */
	private class UpdateThread extends Thread {
		public volatile boolean cancel = false;

		@Override
		public void run() {
			while (!cancel) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View v = getView();
						if (v != null) {
							LinearLayout list = (LinearLayout) v.findViewById(R.id.ms_list);
							// Rebuilt on every tick, in the same order as the rows inflated in
							// onCreateView.
							ArrayList<Object> items = items();
							for (int i = 0; i < items.size(); i++) {
								UI.update(R.id.ms_title, R.id.ms_value, items.get(i), null, list.getChildAt(i));
							}
						}
					}
				});
				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * The titles of the items shown red, or "NONE".
	 */
	public static String calculateWarnings() {
		String warnings = "";
		for (int i = 0; S.globals().getProgressBar(i) != null; i++) {
			warnings += warning(S.globals().getProgressBar(i), S.globals().getProgressBar(i).getTitle());
		}
		for (int i = 0; S.globals().getStatusIndicator(i) != null; i++) {
			warnings += warning(S.globals().getStatusIndicator(i), S.globals().getStatusIndicator(i).getTitle());
		}
		for (int i = 0; S.globals().getMachineFail(i) != null; i++) {
			warnings += warning(S.globals().getMachineFail(i), "FAIL");
		}
		// trim drops the last newline; a warning on an item titled "Battery" plus one fail gives
		// "BATTERY\nFAIL".
		return warnings.isEmpty() ? "NONE" : warnings.trim();
	}

	private static String warning(Object item, String title) {
		// Called with zero ids and no views, so only its return value matters here.
		return UI.update(0, 0, item, null, null) != 0 ? title.toUpperCase() + "\n" : "";
	}
}
