/*
 * Full-screen jog for the one parameter named by the "key" String extra. Its buttons call
 * changeValue with 1 or -1, negate the value with an absolute write, or show info. While resumed,
 * ReadParamThread posts showVal to the UI thread every 100 ms to redraw MappingJogCTRL from the
 * parameter and its chart parameter. A StreamThread with selection 4 sets up streaming once logged
 * on, and onPause clears streaming and stops both threads.
 */
package com.dalvebex.cfg_dual_op;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvebex.service_noedit.ParameterStructure;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class MappingJogActivity extends Activity {
	private StreamThread sThread;	
	private ReadParamThread thread;

	private String key;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry extras holding a String under "key", or this line throws.
		key = (String) this.getIntent().getExtras().get("key");
		setContentView(R.layout.activity_big_jog);
		((TextView) findViewById(R.id.bj_title_text)).setText(key.toUpperCase());
		
		S.comms().changeValue(0, key);
	}
	
	public void onClickIncButton(View v) {
		S.comms().changeValue(1, key);
	}

	public void onClickDecButton(View v) {
		S.comms().changeValue(-1, key);
	}

	public void onClickToggle(View v) {
		ParameterStructure ps = S.globals().getParameter(key);

		// Sign flip written as an absolute value, e.g. 30 becomes -30; skipped while the parameter
		// is still unknown.
		if(ps != null)
			S.comms().changeValueAbsolute(ps.getValue() * -1, key);
	}

	public void onClickInfo(View v) {
		UI.showInfo(key, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		S.globals().streaming = false;
		S.comms().setupStream();
		// Clearing the flags ends each loop after its current sleep; onResume starts new threads.
		thread.stayAlive = false;
		sThread.stayAlive = false;
	}


	@Override
	public void onResume() {
		super.onResume();

		thread = new ReadParamThread();
		thread.start();
		S.comms().changeValue(0, key);

		sThread = new StreamThread(4);
		sThread.start();
	}

	private void showVal() {
		ParameterStructure ps = S.globals().getParameter(key);

		if(ps != null) {
			// The control is redrawn only once both the parameter and the one named by
			// UI.getChartNameFor(key) exist; after that, changeValue(0, ...) goes out for the
			// chart parameter on every 100 ms poll.
			ParameterStructure psC = S.globals().getParameter(UI.getChartNameFor(key));

			if(psC != null) {
				MappingJogCTRL c = (MappingJogCTRL) findViewById(R.id.bj_map_jog_ctrl);
				c.update(ps, psC);
				
				S.comms().changeValue(0, UI.getChartNameFor(key));
			}
		}
	}

	private class ReadParamThread extends Thread {
		public boolean stayAlive = true;

		@Override
		public void run()
		{
			while(stayAlive)
			{
				// Posted to the UI thread because findViewById and the view update must run there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showVal();
					}
				});

				try { Thread.sleep(100); } catch (InterruptedException e) {}
			}
		}    	
	}
}
