package com.dalvebex.monitor;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.S;

/**
 * Status tab: every progress bar, status indicator and machine fail that Globals holds.
 */
public class MonitorStatusFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		throw new UnsupportedOperationException("monitor issue");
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
		return warnings.isEmpty() ? "NONE" : warnings.trim();
	}

	private static String warning(Object item, String title) {
		return UI.update(0, 0, item, null, null) != 0 ? title.toUpperCase() + "\n" : "";
	}
}
