package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

/**
 * Display state for one status indicator: the value of a parameter shown as one of a list of
 * state names. Values from faultFrom up are faults.
 */
public class IndicatorStructure {
	private final String title;
	private final String parameterName;
	private final String[] states;
	private final int faultFrom;

	public IndicatorStructure(String title, String parameterName, String[] states, int faultFrom) {
		this.title = title;
		this.parameterName = parameterName;
		this.states = states;
		this.faultFrom = faultFrom;
	}

	public String getTitle() {
		return title;
	}

	private int getState() {
		return (int) Math.round(S.comms().getSafeParameterVal(parameterName));
	}

	public String getFormattedValue() {
		int state = getState();
		return (state >= 0 && state < states.length) ? states[state] : String.valueOf(state);
	}

	/**
	 * A drawable id: status_box_red marks a fault.
	 */
	public int getColor() {
		return getState() >= faultFrom ? R.drawable.status_box_red : R.drawable.status_box_cyan;
	}
}
