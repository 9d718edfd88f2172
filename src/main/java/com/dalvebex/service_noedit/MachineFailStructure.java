package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

/**
 * A bit mask parameter whose set bits name failed parts of the machine.
 */
public class MachineFailStructure {
	private final String parameterName;
	private final String[] bitNames;

	public MachineFailStructure(String parameterName, String[] bitNames) {
		this.parameterName = parameterName;
		this.bitNames = bitNames;
	}

	private long getMask() {
		return Math.round(S.comms().getSafeParameterVal(parameterName));
	}

	public String getFormattedValue() {
		long mask = getMask();
		String text = "";
		for (int i = 0; i < bitNames.length; i++) {
			if ((mask & (1L << i)) != 0) {
				text += (text.isEmpty() ? "" : ", ") + bitNames[i];
			}
		}
		return text.isEmpty() ? "NONE" : text;
	}

	/**
	 * A drawable id: status_box_red marks a fault.
	 */
	public int getColor() {
		return getMask() != 0 ? R.drawable.status_box_red : R.drawable.status_box_cyan;
	}
}
