/*
 * Shows the live chart for the selected chart set, twelve trace indicators and controls for chart
 * set, stream rate, pause and reset. onResume registers for chart callbacks, starts a ChartThread
 * that refreshes the indicators every 500 ms on the UI thread, and starts streaming; onPause stops
 * that thread by its flag and unregisters. Each selection change writes the new choice to
 * S.charts() and then calls setupStream. onAddValues redraws the chart as values arrive, while the
 * thread redraws it only when streaming is off.
 */
package com.dalvebex.monitor;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.dalvebex.service_noedit.Charts;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.util.ArrayList;

public class MonitorChartFragment extends Fragment implements S.ChartUiCallBack{
	private Spinner spChartset;
	private Button btnStream;
	private Button btnNextChartset;
	private Button btnPrevChartset;
	private ChartView chartView;

	private ChartThread readoutThread;


	/**
	 * color goes straight to setColor, so callers pass a color value such as getTraceColor
	 * returns.
	 */
	public static Paint getPaint(int color){
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);

		return paint;
	}

	/**
	 * tIndex indexes traceColorsCombined directly, and each entry is read as red, green and blue.
	 */
	public static int getTraceColor(int tIndex){
		int[] rgb = Charts.traceColorsCombined[tIndex];

		return Color.rgb(rgb[0], rgb[1], rgb[2]);
	}

	public MonitorChartFragment(){}

	@Override
	public void onResume(){
		super.onResume();

		S.registerUiCallback(this);
		
		// A new thread is made on every resume, because onPause ends the previous one.
		readoutThread = new ChartThread();
		readoutThread.start();
		
		startStreaming();
	}

	@Override
	public void onPause(){
		super.onPause();

		// The loop checks this flag once per pass, so up to one more refresh may be posted after
		// the pause.
		readoutThread.stayAlive = false;

		S.unregisterUiCallback(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_monitor_chart, container, false);

		spChartset = (Spinner) view.findViewById(R.id.mc_chartSetSpinner);
		Spinner spRate = (Spinner) view.findViewById(R.id.spinnerStreamRate);

		btnStream = (Button) view.findViewById(R.id.mc_PauseButton);

		chartView = (ChartView)view.findViewById(R.id.chart);
		chartView.iconLowerLeft = getResources().getDrawable(R.drawable.enlarge);
		chartView.setOnClickListener(new OnChartClicked());

		btnPrevChartset = (Button) view.findViewById(R.id.mc_previousChartSetButton);
		btnNextChartset = (Button) view.findViewById(R.id.mc_nextChartSetButton);


		view.findViewById(R.id.mc_resetButton).setOnClickListener(new OnResetClicked());

		btnStream.setOnClickListener(new OnStreamClicked());

		btnNextChartset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Moving forward always leaves a set behind, so previous turns white, and next is
				// grayed when the call returns false.
				setButtons(true, S.charts().setSelectedChartSetRelative(1));
			}
		});

		btnPrevChartset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setButtons(S.charts().setSelectedChartSetRelative(-1), true);
			}
		});

		// Must run after spChartset and btnStream are found, since setButtons calls
		// startStreaming, which uses both.
		setButtons(false, true);

		ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_chart_sel, S.charts().getChartSetNames());
		cAdapter.setDropDownViewResource(R.layout.spinner_drop);
		spChartset.setAdapter(cAdapter);
		spChartset.setOnItemSelectedListener(new OnChartSpinnerClick());

		// A rate option s is shown as "RATE s sec/div"; the spinner position is passed unchanged
		// to setStreamRateToOption.
		String rateText = "RATE %s sec/div";

		ArrayList<String> listText = new ArrayList<String>();

		for(String rate : Charts.STREAM_OPTIONS)
			listText.add(String.format(rateText, rate));

		ArrayAdapter<String> rateAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner, listText);
		rateAdapter.setDropDownViewResource(R.layout.spinner_drop);
		spRate.setAdapter(rateAdapter);
		spRate.setSelection(6);
		spRate.setOnItemSelectedListener(new OnRateSpinnerClick());

		return view;
	}
	
	private void setButtons(boolean left, boolean right){
		btnPrevChartset.setTextColor(Color.WHITE);
		btnNextChartset.setTextColor(Color.WHITE);

		if(!left) btnPrevChartset.setTextColor(Color.GRAY);
		if(!right) btnNextChartset.setTextColor(Color.GRAY);
		
		startStreaming();
	}
	
	private class OnChartSpinnerClick implements Spinner.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			S.charts().setSelectedChartSet(pos);
			S.comms().setupStream();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	private class OnRateSpinnerClick implements Spinner.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			S.charts().setStreamRateToOption(pos);
			S.comms().setupStream();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	private class OnStreamClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The button text holds the state: "RUN" means streaming is paused, and pausing clears
			// the streaming flag before setting up the stream again.
			if(btnStream.getText().equals("RUN")){
				btnStream.setText("PAUSE");
				startStreaming();
			} else {
				btnStream.setText("RUN");

				S.globals().streaming = false;
				S.comms().setupStream();
			}
		}
	}

	private class OnResetClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			S.charts().resetTraces();
		}
	}

	private class OnChartClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MonitorChartFullscreenActivity.class);
			getActivity().startActivity(intent);
		}
	}

	private class ChartThread extends Thread{
		public boolean stayAlive = true;

		@Override
		public void run(){
			while(stayAlive){
				// The Thread object only serves as a Runnable for runOnUiThread and is never
				// started.
				getActivity().runOnUiThread(new Thread(new Runnable() {
					@Override
					public void run() {
						View v = getView();

						// getView is null once the view is gone, and the indicators are skipped
						// then.
						if(v != null){
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci0)).setTrace(S.charts().getTraceAtIndex(0));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci1)).setTrace(S.charts().getTraceAtIndex(1));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci2)).setTrace(S.charts().getTraceAtIndex(2));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci3)).setTrace(S.charts().getTraceAtIndex(3));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci4)).setTrace(S.charts().getTraceAtIndex(4));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci5)).setTrace(S.charts().getTraceAtIndex(5));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci6)).setTrace(S.charts().getTraceAtIndex(6));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci7)).setTrace(S.charts().getTraceAtIndex(7));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci8)).setTrace(S.charts().getTraceAtIndex(8));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci9)).setTrace(S.charts().getTraceAtIndex(9));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci10)).setTrace(S.charts().getTraceAtIndex(10));
							((ChartIndicatorCTRL) v.findViewById(R.id.mc_ci11)).setTrace(S.charts().getTraceAtIndex(11));

							// While streaming, onAddValues redraws the chart; when paused, this
							// redraws it every 500 ms instead.
							if(!S.globals().streaming) chartView.postInvalidate();
						}
					}
				}));

				try {
					sleep(500);
				} catch(InterruptedException e){

				}
			}
		}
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
		spChartset.setSelection(S.charts().getSelectedChartSetIndex());

		// -1 clears the selected trace before the chart is redrawn.
		S.charts().setSelectedTrace(-1);
		chartView.invalidate();

		S.globals().streaming = true;
				
		S.comms().setupStream();

		// Keeps the pause button text in step, so OnStreamClicked sees "PAUSE" while streaming.
		btnStream.setText("PAUSE");
	}
}
