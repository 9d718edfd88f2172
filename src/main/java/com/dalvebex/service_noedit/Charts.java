package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.S;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The traces of the selected chart set (Globals' chartSet maps), the split into an upper and a
 * lower chart, and the stream rate that Comms asks the device for.
 */
public class Charts {
	/**
	 * Trace colours as r, g, b rows, indexed by TraceStructure.mapIndex.
	 */
	public static final int[][] traceColorsCombined = {
			{0, 200, 255}, {255, 80, 80}, {120, 255, 120}, {255, 220, 0},
			{255, 120, 255}, {255, 160, 60}, {160, 160, 255}, {0, 255, 200},
			{255, 255, 255}, {200, 120, 60}, {120, 200, 255}, {200, 255, 60}};

	/**
	 * Seconds per chart division.
	 */
	public static final String[] STREAM_OPTIONS = {"0.2", "0.4", "0.6", "0.8", "1", "1.5", "2", "3", "5", "10"};

	public int maxPoints = 200;

	private int selectedChartSet = 0;
	private int selectedTrace = -1;
	private boolean split = false;
	private int streamPeriodMs;
	private TraceStructure[] traces;

	public Charts() {
		setStreamRateToOption(6);
		resetTraces();
	}

	public String[] getChartSetNames() {
		return S.globals().chartSetParameters.keySet().toArray(new String[0]);
	}

	/**
	 * Builds the traces of the selected set anew, which clears their points and user settings.
	 */
	public synchronized void resetTraces() {
		String name = getChartSetNames()[selectedChartSet];
		int count = S.globals().chartSetParameters.get(name).length;
		traces = new TraceStructure[count];
		for (int i = 0; i < count; i++) {
			traces[i] = new TraceStructure(name, i);
		}
	}

	public synchronized TraceStructure getTraceAtIndex(int index) {
		return (index >= 0 && index < traces.length) ? traces[index] : null;
	}

	public synchronized int getTraceListLength() {
		return traces.length;
	}

	/**
	 * Unsplit, the upper list is every trace; split, the first half (rounded up).
	 */
	public synchronized TraceStructure[] getTraceListSplitUpper() {
		return split ? Arrays.copyOfRange(traces, 0, (traces.length + 1) / 2) : traces;
	}

	public synchronized TraceStructure[] getTraceListSplitLower() {
		if (!split || traces.length < 2) {
			return null;
		}
		return Arrays.copyOfRange(traces, (traces.length + 1) / 2, traces.length);
	}

	public synchronized void setSplit(boolean split) {
		this.split = split;
	}

	public synchronized void setScaling(float height, float width) {
		boolean isSplit = getTraceListSplitLower() != null;
		for (TraceStructure ts : getTraceListSplitUpper()) {
			ts.setScaling(height, width, isSplit, false);
		}
		if (isSplit) {
			for (TraceStructure ts : getTraceListSplitLower()) {
				ts.setScaling(height, width, true, true);
			}
		}
	}

	public void setSelectedTrace(int index) {
		selectedTrace = index;
	}

	public synchronized void setSelectedChartSet(int index) {
		if (index >= 0 && index < getChartSetNames().length && index != selectedChartSet) {
			selectedChartSet = index;
			resetTraces();
		}
	}

	/**
	 * Steps the selection; returns false when no further step that way is possible.
	 */
	public synchronized boolean setSelectedChartSetRelative(int step) {
		setSelectedChartSet(selectedChartSet + step);
		int next = selectedChartSet + step;
		return next >= 0 && next < getChartSetNames().length;
	}

	public int getSelectedChartSetIndex() {
		return selectedChartSet;
	}

	/**
	 * maxPoints samples span the ten divisions.
	 */
	public void setStreamRateToOption(int option) {
		float secPerDiv = Float.parseFloat(STREAM_OPTIONS[option]);
		streamPeriodMs = Math.max(20, Math.round(secPerDiv * TraceStructure.DIVS * 1000 / maxPoints));
	}

	public int getStreamPeriodMs() {
		return streamPeriodMs;
	}

	/**
	 * The distinct message ids that the selected set's traces read.
	 */
	public synchronized ArrayList<Integer> getStreamIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (TraceStructure ts : traces) {
			if (!ids.contains((int) ts.param.id)) {
				ids.add((int) ts.param.id);
			}
		}
		return ids;
	}

	/**
	 * Adds a point to each trace carried by the message id.
	 */
	public synchronized boolean addValues(int id) {
		boolean added = false;
		for (TraceStructure ts : traces) {
			if (ts.param.id == id) {
				ts.setTraceData();
				added = true;
			}
		}
		return added;
	}

	/**
	 * Drawing starts at the newest point, the slot before the one written next.
	 */
	public int getBufferedTracePointer(int tracePointer) {
		return tracePointer > 1 ? tracePointer - 1 : 1000;
	}
}
