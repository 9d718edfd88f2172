/*
 * Runs the timelapse screen as a tabbed activity with a path fragment and a setup fragment. The
 * start and preview buttons toggle the timelapse or its preview through S.comms().tl(), and a
 * thread relabels them every 250 ms from the running state. Saved settings and keyframes are
 * restored when the screen is created and again on each connection-status broadcast while logged
 * on. Leaving is blocked while a timelapse runs; otherwise shooting mode is reset and heading
 * assist is restored from its stored value.
 */
package com.dalvebex.cfg_timelapse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dalvebex.shared.TabbedActivity;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class TlActivity extends TabbedActivity
{
	private UpdateThread updateThread;
	private Button startButton;
	private Button previewButton;
	private NewConReceiver receiverCon;
	
	public TlActivity()
	{
		// The fragments are built here, in the constructor, before onCreate runs.
		super(R.layout.activity_timelapse, new TlPathFragment(), new TlSetupFragment(), null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		startButton = (Button)findViewById(R.id.tl_start);
		startButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Toast.makeText(TlActivity.this, "Pending", Toast.LENGTH_LONG).show();
				// The button only sends a toggle; its label changes later, when the update thread
				// sees the new running state.
				S.comms().tl().toggleTL();
			}
		});

		previewButton = (Button)findViewById(R.id.tl_preview);
		previewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Toast.makeText(TlActivity.this, "Pending", Toast.LENGTH_LONG).show();
				S.comms().tl().toggleTLPreview();
			}
		});

		S.comms().tl().restorePersistentSettingsAndKeyframes();
	}

	@Override
	public void onClickInfo(View v)
	{
		UI.showInfo("timeLapse_ui", this);
	}

	@Override
	public void onBackPressed()
	{
		// While a timelapse runs, back shows a toast and the activity stays open, because
		// super.onBackPressed is only reached in the else branch.
		if (S.comms().tl().isTlRunning())
		{
			Toast.makeText(TlActivity.this, "Timelapse is running!", Toast.LENGTH_LONG).show();
		}
		else
		{
			// Send back into shooting mode.
			S.comms().changeValueAbsolute(0, "Shooting Mode");

			// Return heading assist to whatever the user had it set at. Nothing is stored when this
			// screen was first opened from the home screen's dialog.
			String stored = S.persist().getString("HA_KEY");
			if (stored != null)
			{
				// The stored text must parse as a number, since parseDouble throws
				// NumberFormatException otherwise.
				double ha = Double.parseDouble(stored);
				S.comms().changeValueAbsolute(ha, "Heading Assist");
				Dbg.log("NOTE: returning heading assist to previous mode " + ha);
			}

			super.onBackPressed();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Setting cancel ends the loop within one 250 ms sleep, and a new thread replaces it on
		// the next resume.
		if (updateThread != null) updateThread.cancel = true;
		if (receiverCon != null)
		{
			// It is unregistered from the application context because that is where onResume
			// registered it.
			getApplicationContext().unregisterReceiver(receiverCon);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		updateThread = new UpdateThread();
		updateThread.start();

		// Listen for connect/disconnect from comms.
		IntentFilter filter = new IntentFilter("onConnectionStatusChanged");
		receiverCon = new NewConReceiver();
		getApplicationContext().registerReceiver(receiverCon, filter);

		// A value of 0 shows the hint again on every resume until heading assist changes.
		if(S.comms().getSafeParameterVal("Heading Assist") == 0){
			Toast.makeText(this, "Timelapse works best when Heading " +
					"Assist is set to Fixed Mount. This can be changed " +
					"under Setup screen.", Toast.LENGTH_LONG).show();
		}
	}
	
	private class UpdateThread extends Thread
	{
		public boolean cancel = false;
		
		@Override
		public void run()
		{
			while (!cancel)
			{
				TlActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						updateButtonsUiThread();
					}
				});
				try { Thread.sleep(250); }
				catch (InterruptedException e)
				{}
			}
		}
		/**
		 * Runs only on the UI thread. While running, the preview button is hidden and the start
		 * button reads stop; otherwise both labels are reset and preview is shown.
		 */
		private void updateButtonsUiThread()
		{
			if (S.comms().tl().isTlRunning())
			{
				startButton.setText(R.string.tl_stop);
				previewButton.setVisibility(View.GONE);
			}
			else
			{
				startButton.setText(R.string.tl_start);
				previewButton.setText(R.string.tl_preview);
				previewButton.setVisibility(View.VISIBLE);
			}
		}
	}
	private class NewConReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts that arrive while not logged on, such as a disconnect, restore nothing.
			if (S.globals().isLoggedOn())
			{
				S.comms().tl().restorePersistentSettingsAndKeyframes();
			}
		}
	}
}
