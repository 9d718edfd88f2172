/*
 * Drives the target-mode screen: a button sends "Target Here" when logged on, a row opens the
 * "Heading Assist" list, and a switch sets "Target Enable" to 1 or 0. onResume starts a thread
 * that refreshes six title/value rows every 500 ms, and a stream thread. It also registers a
 * receiver that moves the switch to match "Target Enable" and enables or disables the mini
 * controls. onPause undoes each of these steps, so it depends on onResume having created the
 * threads and the receiver. A warning dialog appears on resume while no "TARGET_WARN" string is
 * stored.
 */
package com.dalvebex.cfg_target;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvebex.cfg_dual_op.StreamThread;
import com.dalvebex.service_noedit.IndicatorStructure;
import com.dalvebex.service_noedit.ParameterStructure;
import com.dalvebex.shared.BigListActivity;
import com.dalvebex.shared.MiniButtonCTRL;
import com.dalvebex.shared.MiniKnobCTRL;
import com.dalvebex.shared.MiniSelectCTRL;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class TargetActivity extends Activity
{
	private UpdateThread       uThread;
	private StreamThread       sThread;
	private ParameterChangeReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_target);
		
		final View st = findViewById(R.id.target_btn);
		st.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The enabled check matters because setChildrenEnabled can disable controls while
				// target mode is off.
				if (S.globals().isLoggedOn() && v.isEnabled())
				{
					S.comms().changeValue(1, "Target Here");
					Toast.makeText(TargetActivity.this, "Setting Target", Toast.LENGTH_LONG).show();
					Dbg.log("Sending Target Here +1");
				}
			}
		});

		final View ha = findViewById(R.id.at_head_assist);
		ha.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(TargetActivity.this, BigListActivity.class);
				i.putExtra("key", "Heading Assist");
				TargetActivity.this.startActivity(i);
			}
		});

		Switch swi = (Switch)findViewById(R.id.ta_switch);
		swi.setOnCheckedChangeListener(new SwitchChangeListener());

		// This runs once per creation, before the first resume registers the receiver.
		S.comms().changeValue(0, "Target Enable");

	}

	public void onClickInfo(View v)
	{
		UI.showInfo("target_ios", this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Both loops only check their flags, so they end on their next pass instead of being
		// stopped at once.
		uThread.cancel = true;
		sThread.stayAlive = false;
		// The flag is cleared before setupStream runs, so that call sees streaming already off.
		S.globals().streaming = false;
		S.comms().setupStream(); // Note that we do not WAIT for thread to die.
		// The receiver was registered on the application context, so it has to be unregistered
		// there as well.
		if (receiver != null) getApplicationContext().unregisterReceiver(receiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A Java Thread cannot be started twice, so each resume builds a new one to replace the
		// one cancelled in onPause.
		uThread = new UpdateThread();
		uThread.start();

		// Listen for changes of the Target Enable parameter.
		IntentFilter filter = new IntentFilter("Target Enable");
		receiver = new ParameterChangeReceiver();
		// Registering on the application context makes the onPause unregister required; skipping
		// it would leave the receiver registered after the screen pauses.
		getApplicationContext().registerReceiver(receiver, filter);

		// Start streaming thread.
		sThread = new StreamThread(1);
		sThread.start();

		// Warning.
		if (S.persist().getString("TARGET_WARN") == null)
		{
			new WarnBetaDialog().show();
		}
	}

	/**
	 * Walks the view tree depth first and changes only MiniSelectCTRL, MiniKnobCTRL and
	 * MiniButtonCTRL views, leaving every other view as it was.
	 */
	private static void setChildrenEnabled(final ViewGroup viewGroup,
			   final boolean enabled) {
			   int N = viewGroup.getChildCount();
			   for (int i = 0; i < N; ++i) {
			      View child = viewGroup.getChildAt(i);
			      // The recursion runs before the type test, so controls nested at any depth are
			      // reached, and a container that is itself a mini control is toggled too.
			      if (child instanceof ViewGroup)
			         setChildrenEnabled((ViewGroup)child, enabled);
			      if (child instanceof MiniSelectCTRL ||
						child instanceof MiniKnobCTRL ||
						child instanceof MiniButtonCTRL)
			      	child.setEnabled(enabled);
			   }
			}
	
	/**
	 * Every 500 ms this posts one refresh of all six rows to the UI thread, and the views are only
	 * touched inside that posted run.
	 */
	private class UpdateThread extends Thread
	{
		public boolean cancel = false;
		@Override
		public void run()
		{
			while (!cancel)
			{
				TargetActivity.this.runOnUiThread(new Thread(new Runnable()
				{
					public void run()
					{
						// Rows 1 to 3 come from status indicators 3 and 4 and progress bar 1
						// through UI.update. Rows 4 to 6 are filled by hand below.
						UI.update(R.id.at_title1, R.id.at_value1,
								S.globals().getStatusIndicator(3), null, getWindow().getDecorView());
						UI.update(R.id.at_title2, R.id.at_value2,
								S.globals().getStatusIndicator(4), null, getWindow().getDecorView());
						UI.update(R.id.at_title3, R.id.at_value3,
								S.globals().getProgressBar(1), null, getWindow().getDecorView());

						// Special one-off.
						ParameterStructure psG = S.globals().getParameter("GPS Hacc");
						String gVal = "---";
						// A missing parameter leaves "---". Otherwise the formatted value gets a
						// metre suffix, so "2.5" is shown as "2.5 m".
						if (psG != null)
							gVal = psG.getFormattedValue() + " m";
						((TextView)findViewById(R.id.at_title4)).setText("HACC");
						((TextView)findViewById(R.id.at_value4)).setText(gVal);

						// Special one-off 2.
						((TextView)findViewById(R.id.at_title5)).setText("HEADING ASSIST");
						ParameterStructure ps = S.globals().getParameter("Heading Assist");
						String htcStr = "NOT SET";
						if (ps != null)
						{
							String headingText = ps.getFormattedValue();
							// Only the exact texts "Compass" and "GPS" are shown as they are. Any
							// other text, or a missing parameter, shows "NOT SET".
							if (headingText.equals("Compass") || headingText.equals("GPS")) htcStr = headingText;
						}
						((TextView)findViewById(R.id.at_value5)).setText(htcStr);

						// Special one-off 3.
						((TextView)findViewById(R.id.at_title6)).setText("TRACKING");
						IndicatorStructure is = S.globals().getStatusIndicator(5);
						String tarStr = "NOT ACTIVE";
						// Indicator 5 counts as tracking only when its formatted text equals
						// "TARGET". A null indicator or any other text shows "NOT ACTIVE".
						if (is != null && is.getFormattedValue().equals("TARGET")) tarStr = "TARGET";
						((TextView)findViewById(R.id.at_value6)).setText(tarStr);
					}
				}));
				// An interrupt only shortens this wait. The loop still runs until cancel is set.
				try { sleep(500); }
				catch (InterruptedException e)
				{}
			}
		}
	}
	/**
	 * The dialog is both the builder and the click listener for its two buttons.
	 */
	private class WarnBetaDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
	{
		public WarnBetaDialog()
		{
			super(TargetActivity.this);
			setTitle("Important");
			setMessage("This feature depends heavily on the quality of GPS signal and good compass calibration. We recommend experimenting with Target Mode in different scenarios prior to using on productions.");
			setPositiveButton("I Understand", this);
			setNegativeButton("Cancel", this);
		}
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Cancel stores nothing, so onResume finds no stored string and shows the dialog again
			// next time.
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				S.persist().setString("SKIP", "TARGET_WARN");
			}
		}
	}
	private class SwitchChangeListener implements Switch.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// This sets the value absolutely to 1 or 0, unless the parameter already holds it (the
			// switch following the device), so a report still in flight cannot undo a user's change.
			if (S.comms().getSafeParameterVal("Target Enable") != (isChecked ? 1 : 0))
				S.comms().changeValueAbsolute(isChecked ? 1 : 0, "Target Enable");
		}
	}
	/**
	 * Broadcasts registered without a handler arrive on the main thread, which lets this touch the
	 * switch and controls directly.
	 */
	private class ParameterChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ParameterStructure ps = S.globals().getParameter("Target Enable");
			// If the parameter has not been received yet, the switch and controls stay as they
			// are.
			if (ps != null)
			{
				boolean enabled;
				// Only a value of exactly 1 counts as enabled, and any other value, for example 2,
				// disables the controls.
				if (ps.getValue() == 1)
				{
					enabled = true;
				}
				else
				{
					enabled = false;
				}
				Switch sw = (Switch)TargetActivity.this.findViewById(R.id.ta_switch);
				// setChecked fires onCheckedChanged when the state changes; the parameter already
				// holds that value, so nothing is sent back.
				sw.setChecked(enabled);
				setChildrenEnabled((ViewGroup)getWindow().getDecorView(), enabled);
			}
		}
	}
}
