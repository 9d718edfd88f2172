package com.dalvebex.service_noedit;

import com.dalvebex.usw_movi_v2_android.S;

/* 
 * This class defines the the setup for each trace that is displayed on the graphs.
 * 
 * For trace data, up to 1000 points are stored in a round robin array, one array per parameter.
 *
 */
public class TraceStructure
{
	private float verticalOffset;

	private static final int X_MARGIN = 1, Y_MARGIN = 8;
	public static final int DIVS = 10;
	private static final float MIN_ZOOM = 0.00001f;
	private static final float MAX_ZOOM = 100;

	private float xScale;
	private float yScale;
	private float verticalScale;

	/**
	 * Trace slots run from 1 to 1000. Slot 0 is never written or read, so the buffer holds 1000
	 * points and both pointers wrap between 1 and 1000.
	 */
	private int tracePointer = 1;
	private int tempPointer = 0;
	
	private float center; // Tracks the center of the currently displayed set of points for auto zoom centering
	
	// These carry the traces around
	private final float trace[] = new float[1001];

	public final ParameterStructure param;
	public float chartLeft;
	public float chartRight; 
	public float chartBottom; 
	public float chartTop; 
	public float scale;
	private float offset;
	private boolean isAutoOffset;
	public boolean isEnabled;
	private final String setName;
	private final int index;	
	public final int mapIndex;	// Cache of mapping index.	
	public float xStep;	// Cache of x step between a point and the next

    // Constructor
	TraceStructure(String chartSetName, int chartSetIndex) 
	{
		final String paramKey[] = S.globals().chartSetParameters.get(chartSetName);
		param = S.globals().getParameter(paramKey[chartSetIndex]);

		index = chartSetIndex;
		setName = chartSetName;
		mapIndex = S.globals().chartSetMap.get(setName)[index]; // cache map index. 

		resetUserSettings();
	}

	public String getLabel() {
		return param.key;
	}
	public String getValueWithUnits () {
		return param.getFormattedValue() + param.units;
	}
	public String getChartLabelMax() {
	    return String.format(getFormat(), getChartLableValue(+1));
	}
	public String getChartLableMin() {
        return String.format(getFormat(), getChartLableValue(-1));
	}
	public float getGraticuleY(int i) { // Get the y of a graticule i positions from the top
		return chartTop + i*yScale;
	}
	public float getGraticuleX(int i) { // Get the x of a graticule i positions across
		return chartLeft + i*xScale;
	}

	/**
	 * Steps the draw pointer back one slot, wrapping from 1 to 1000, so repeated calls walk
	 * backwards through the ring.
	 */
	public float getYafterDecrement() {
		// Get value for the next x point - to be used after previous getY has been called
		if (--tempPointer < 1) tempPointer = 1000;
		return getY();
	}
	public float getY() {
		// verticalOffset and verticalScale come from setScaling, which must run before drawing.
		// Values off the chart are pinned to its top or bottom edge.
		float y = verticalOffset - trace[tempPointer] * verticalScale;
		if (y > chartBottom) y = chartBottom;  // Stop crude lines
		if (y < chartTop ) y = chartTop; // Stop crude lines
		return y;
	}

	public void resetForDraw() {
		// Reset the loop pointer ready for drawing.
		tempPointer = S.charts().getBufferedTracePointer(tracePointer);
	}

	public void resetUserSettings() {
		isAutoOffset = S.globals().chartSetAutoOffsets.get(setName)[index];
		scale = S.globals().chartSetScales.get(setName)[index];
		offset = S.globals().chartSetOffsets.get(setName)[index];
		isEnabled = S.globals().chartSetEnable.get(setName)[index];
	}

	public void setTraceData() { // Reset due to new data, called by update.
		// This is an exponential average with weight 0.1. For example, center 0 followed by two
		// samples of 10 gives 1 and then 1.9.
		center = center * 0.9f + 0.1f*(float) param.getValue();// Moving average of value for centring of trace	
		trace[tracePointer++] = (float) param.getValue();
		// After this the pointer always points at the next slot to write.
		if (tracePointer > 1000) tracePointer = 1; // Round robin points
	}

	public void adjustTraceScale(float distance) {
		adjustTraceScale (distance, true);
	}

	public void adjustTraceScale(float distance, boolean centreTrace) {
		if (isEnabled) {
			boolean zoomIn = (distance < 0);
			// A distance of 50 gives a factor of 2. A negative distance multiplies scale and a
			// positive one divides it; the result is clamped to MIN_ZOOM..MAX_ZOOM.
			float factor = 1 + Math.abs((distance / 50));
			if (zoomIn)
				scale = scale * factor; // Increase in range.
			else {
				scale = scale / factor; // Reduce in range
				// Only dividing the scale recentres the trace on the averaged value. Multiplying
				// keeps the current offset.
				if (centreTrace) {
					offset = -center;   // Reset the offset to center the longer trace
				}
			}
			if (scale > MAX_ZOOM) scale = MAX_ZOOM;	
			if (scale < MIN_ZOOM) scale = MIN_ZOOM;	
		}
	}

	public void adjustTraceOffset(float distance) {
		// scale / yScale is values per pixel, so a drag in pixels becomes a value shift. The drag
		// is ignored while auto offset is on or the trace is disabled.
		if (!isAutoOffset && isEnabled)
			offset = offset + ((scale / yScale) * distance);
	}

	public void setScaling(float displayHeight, float displayWidth, boolean isSplitScreenMode, boolean isLowerChart) {
		
		chartLeft = X_MARGIN;
		chartRight = displayWidth - X_MARGIN * 2;
		
		if (isSplitScreenMode) { // Split screen
			// For example, height 1000 in split mode gives (1000 - 32) / 10 / 2 = 48.4 per
			// division, so two 484-pixel charts fit.
			yScale = ((displayHeight - (Y_MARGIN * 4)) / (float) DIVS / 2f);// Share display between 2 charts
		}
		else {  // Full charts display
			yScale = ((displayHeight - Y_MARGIN * 2 ) / (float) DIVS );
		}

		// The lower chart starts 2 * Y_MARGIN below the upper chart's bottom, which is Y_MARGIN +
		// DIVS * yScale.
		if (isLowerChart) { chartTop = Y_MARGIN * 3 + DIVS * yScale; } // Lower chart.
		else { chartTop = Y_MARGIN; }  // Upper chart.

		chartBottom = chartTop + DIVS * yScale;
		xScale = ( displayWidth - X_MARGIN * 2 ) / (float) DIVS ;	

		// scale is values per division, so verticalScale is pixels per value.
		verticalScale = yScale / scale;  
		// This places the value -offset on the middle graticule, DIVS / 2 divisions above
		// chartBottom.
		verticalOffset = chartBottom  - (offset * verticalScale) - (DIVS / 2 * yScale); 
		// There is one x step per point, so maxPoints points span the chart width.
		xStep =  (chartRight - chartLeft ) / (float) S.charts().maxPoints;
	}

	public float getChartLableValue(int direction) {
		float val;
		// For example, scale 2 gives +10 and -10 at the top and bottom lines, shifted by -offset
		// unless auto offset is on.
		val = direction *  scale *  DIVS / 2; // Max excursion 1/2 of DIVS values
		if (!isAutoOffset) { val = val - offset; }
		return val;
	}

	private String getFormat() {
		// Set the format according to the value
		String format;
		// Smaller scales get more decimals so the axis labels stay distinct.
		if (scale > 0.1f) {
			format = "%1.1f";
		} else if (scale > 0.01f) {
			format = "%1.2f";
		} else if (scale > 0.001f) {
			format = "%1.3f";
		} else if (scale > 0.0001f) {
			format = "%1.4f";
		} else if (scale > 0.00001f) {
			format = "%1.5f";
		}
		else {
			format = "%1.6f";
		}

		return format;
	}
}
