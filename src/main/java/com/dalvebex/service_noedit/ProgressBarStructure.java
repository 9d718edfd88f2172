/*
 * Describes one status bar bound to a named parameter. setData copies that parameter's current
 * value in, and the getters turn it into a formatted label, a colour resource picked by two
 * thresholds, and bar positions counted in tenths above minValue. For the parameter named "Battery
 * Voltage", setData first recomputes the range and thresholds from a cell-count parameter, so
 * those bands follow the cell count on every update.
 */
package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class ProgressBarStructure {

	/**
	 * These defaults are always replaced by the constructor's colour arguments.
	 */
	private int lowerColor = R.drawable.status_progress_bar;
	private int middleColor = R.drawable.status_progress_bar;
	private int upperColor = R.drawable.status_progress_bar;

	private float maxValue = 0;
	private float value = 0;
	private float minValue = 0;
	private float lowerThreshold;
	private float upperThreshold;

	private String units = "---";

	private String format = "";

	private final String parameterName;
	private final String title;

	public ProgressBarStructure(String _parameterName,
			Integer controlHandle, String _title, String _units, String _format,
			float _minValue, float _maxValue, float _lowerThreshold,
			float _upperThreshold, int _lowerColor, int _middleColor,
			int _upperColor, int rText, int lText, int majTicks) {

		parameterName = _parameterName;
		title = _title;
		units = _units;
		format = _format;
		minValue = _minValue;
		maxValue = _maxValue;
		lowerThreshold = _lowerThreshold;
		upperThreshold = _upperThreshold;

		lowerColor = _lowerColor;
		middleColor = _middleColor;
		upperColor = _upperColor;

	}

	/**
	 * The battery bands are recomputed on every call, before the value is read, using the
	 * cell-count parameter rather than ps.
	 */
	public void setData(ParameterStructure ps) {
		// Battery voltage is special case - need to compute this
		// from cell value
		if (parameterName.equals("Battery Voltage")) {
			specialCaseBattery();
		}
		value = (float) ps.getValue();
	}

	public String getFormattedValue() {
		return String.format(format, value) + units;
	}

	public String getTitle() {
		return title;
	}

	public String getParameterName() {
		return parameterName;
	}
	
	/**
	 * Throws NullPointerException if no parameter with this name exists; the id is a signed byte
	 * widened to int.
	 */
	public int getParameterAttrib(){
		return S.globals().getParameter(parameterName).id;
	}

	public int getColor() {
		// Are we within range? If not cry about it
		if (value <= lowerThreshold) {
			return lowerColor;
		} else if (value <= upperThreshold) {
			return middleColor;
		} else {
			return upperColor;
		}
	}

	public int getColorText() {
		// When logonState is 0 the box is grey whatever the value, and otherwise it is red only
		// when getColor returned the red bar drawable.
		if (S.globals().logonState == 0) {
			return R.drawable.status_box_grey;
		}
		if (getColor() == R.drawable.status_progress_bar_red) {
			return R.drawable.status_box_red;
		}
		return R.drawable.status_box_cyan;
	}

	public int getBarValue() {
		// With minValue 0, a value of 12.34 gives 123; values below minValue clamp to 0, but
		// values above maxValue are not capped at getMaxBarValue.
		int rV = Math.round(10 * (value - minValue));
		if (rV < 0) {
			rV = 0;
		}
		return rV;
	}

	public int getMaxBarValue() {
		return Math.round(10 * (maxValue - minValue));
	}

	private void specialCaseBattery() {
		ParameterStructure cells = S.globals().getParameter("Calculated Cells");
		if (cells == null) {
			cells = S.globals().getParameter("Cells");
		}
		// With no cell parameter, or a count that is zero or negative, the bands from the
		// constructor or from an earlier call stay in force.
		if (cells == null || cells.getValue() == 0 || cells.getValue() <= 0) {
		} else {
			// We've computed cells, we need to setup correct max, upper, lower
			// bands
			minValue = (float) (2.8 * cells.getValue());
			lowerThreshold = (float) (3.3 * cells.getValue());
			upperThreshold = (float) (3.3 * cells.getValue());
			maxValue = (float) (4.3 * cells.getValue());
		}

	}

}
