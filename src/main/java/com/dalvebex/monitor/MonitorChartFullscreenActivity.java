/*
 * Shows the chart stretched to the whole screen without the enlarge icon and restarts streaming on
 * each resume. A one-finger vertical drag shifts the offset of every trace, and a two-finger
 * vertical spread changes the scale of every trace.
 */
package com.dalvebex.monitor;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.dalvebex.service_noedit.TraceStructure;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class MonitorChartFullscreenActivity extends Activity implements S.ChartUiCallBack{
	private ChartView	chartView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor_chart_fullscreen);

		chartView = (ChartView)findViewById(R.id.chart);
		chartView.iconLowerLeft = null;
		chartView.stretch = true;
		chartView.setOnTouchListener(new PanAndZoomListener());
	}

	@Override
	public void onResume(){
		super.onResume();

		S.registerUiCallback(this);

		startStreaming();
	}

	@Override
	public void onPause(){
		super.onPause();

		S.unregisterUiCallback(this);
	}

	@Override
	public void onAddValues() {
		chartView.postInvalidate();
	}

	@Override
	public void onUpdateSpektrum() {

	}

	@Override
	public void onUpdateGPS() {

	}

	private void startStreaming(){
		S.charts().setSelectedTrace(-1);

		chartView.invalidate();

		S.globals().streaming = true;
		S.comms().setupStream();
	}

	private class PanAndZoomListener implements View.OnTouchListener
	{
		/**
		 * Zero means no earlier sample for the current gesture; both are cleared on ACTION_DOWN.
		 */
		float oldPan = 0;
		float oldZoom = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN)
			{
				oldPan = 0; oldZoom=0;
			}
			else
			{
				if((event.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_MOVE)
				{
					if(event.getPointerCount() == 2)
					{
						// Clearing the other mode's reference when the finger count changes avoids
						// a jump from a stale sample.
						oldPan = 0;
						// Fingers 200 px apart after 180 px give zoom 20; the first two-finger
						// sample only stores the spread.
						float zoom = Math.abs(event.getY(0) - event.getY(1)) - oldZoom;

						if(oldZoom != 0)
						{
							for(int x=0; x< S.charts().getTraceListLength(); x++)
							{
								TraceStructure ts = S.charts().getTraceAtIndex(x);
								if(ts != null)
									ts.adjustTraceScale(zoom, false);
							}

							chartView.invalidate();
						}

						oldZoom = Math.abs(event.getY(0) - event.getY(1));
					}
					else
					{
						oldZoom = 0;
						// A finger moving from y 300 to y 280 gives pan 20, so upward moves are
						// positive; a reference of exactly 0 is also treated as no sample.
						float pan = oldPan - event.getY(0);

						if(oldPan != 0)
						{
							for(int x=0; x< S.charts().getTraceListLength(); x++)
							{
								TraceStructure ts = S.charts().getTraceAtIndex(x);
								if(ts != null)
									ts.adjustTraceOffset(pan);
							}

							chartView.invalidate();
						}

						oldPan = event.getY(0);
					}
				}
			}

			// Returning true keeps the move events of the gesture coming to this listener.
			return true;
		}
	}

}
