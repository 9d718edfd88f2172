/*
 * Compass calibration screen driven by the "Start Compass Cal" parameter. It writes 0 when created
 * and on cancel, and writes 1 when started. While resumed, a receiver on the application context
 * listens for broadcasts with that parameter name as the action. On each broadcast it reads the
 * parameter and updates the status text and the CompassCalCTRL dots, and plays a looping step
 * video unless in mimic mode or the value is out of range.
 */
package com.dalvebex.cfg_general;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvebex.service_noedit.ParameterStructure;
import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class CompassCal extends Activity {
	private ParameterChangeReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_compas_cal);
		S.comms().changeValueAbsolute(0, "Start Compass Cal");
	}

	public void onClickStart(View v) {
		// Disabled so that one screen sends the start value only once.
		v.setEnabled(false);
		S.comms().changeValueAbsolute(1, "Start Compass Cal");
	}

	public void onClickCancel(View v) {
		S.comms().changeValueAbsolute(0, "Start Compass Cal");
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters from the application context, the same context onResume registers with.
		if (receiver != null)
			this.getApplicationContext().unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action string is the parameter name; the receiver reads the parameter itself and
		// ignores the intent's contents.
		IntentFilter filter = new IntentFilter("Start Compass Cal");
		receiver = new ParameterChangeReceiver();
		this.getApplicationContext().registerReceiver(receiver, filter);
		S.comms().changeValue(0, "Start Compass Cal");
	}

	private class ParameterChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ParameterStructure ps = S.globals().getParameter("Start Compass Cal");
			if (ps != null) {
				// A value of 0 keeps the previous text, while the dots update every time; e.g.
				// value 3 fills the first two dots.
				if (ps.getValue() != 0)
					((TextView) findViewById(R.id.mcc_text)).setText(ps.getFormattedValue());
				((CompassCalCTRL) findViewById(R.id.mcc_ctrl)).setProgress((int) ps.getValue());

				// Indexed by the parameter value: indices 2 to 6 select step_01 to step_05.
				int[] r = new int[] { 0, 0, R.raw.step_01_movi_cal, R.raw.step_02_movi_cal, R.raw.step_03_movi_cal,
						R.raw.step_04_movi_cal, R.raw.step_05_movi_cal };

				Dbg.log("rx -> [" + ps.getValue() + "] " + ps.getFormattedValue());

				VideoView videoView = (VideoView) findViewById(R.id.mcc_video_view);
				// The video is hidden in mimic mode and for values of 0 or below or of 7
				// (r.length) and above; otherwise the value is cast to int, e.g. 3.0 plays r[3],
				// step_02_movi_cal.
				if (S.persist().isMimic() || ps.getValue() >= r.length || ps.getValue() <= 0) {
					videoView.stopPlayback();
					videoView.setVisibility(View.INVISIBLE);
				} else {
					getWindow().setFormat(PixelFormat.TRANSLUCENT);

					videoView.setOnErrorListener(new mpErrorListener());

					Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + r[(int) ps.getValue()]);
					videoView.setVideoURI(video);

					// Looping is set once the clip is prepared, so the step clip repeats until a
					// later broadcast replaces or stops it.
					videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.setLooping(true);
						}
					});

					videoView.setVisibility(View.VISIBLE);
					videoView.start();
				}
			}
		}
	}

	private class mpErrorListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			findViewById(R.id.mcc_video_view).setVisibility(View.INVISIBLE);
			Dbg.log("Failed to play video - likely due to older device not supporting 1024p - consume error (hide popup) - user can follow text info ");
			return true; // avoid popup
		}
	}
}
