package com.dalvebex.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalvebex.cfg_Mimic.MimicActivity;
import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

/**
 * <b>Confirm Flash Control/Memory Dialog</b>
 *
 *This dialogue is used to confirm control/memory operations that can't be undone, ie. anything
 *that can erase data.  It will display a confirmation message to the user and continue on if they
 *agree.
 *
 */
public class FlashDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {	
    int command;
    Activity ac;
    
	/**
	 * The dialog is built and shown in the constructor, but only if checkLogStateWithMsg passes.
	 * Otherwise nothing appears and no command can be sent.
	 */
	public FlashDialog(int command, String msg, Activity ac) {
		super(ac);
		this.ac = ac;
		setMessage(msg);
		this.command = command;
		setPositiveButton(S.getString(R.string.generic_yes), this);
		setNegativeButton(S.getString(R.string.generic_no), this);

		if (UI.checkLogStateWithMsg()) {
			show();
		}
	}

	/**
	 * Only the yes button acts; no just closes the dialog.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {

			// The packet is 0xD1 followed by the low byte of command. The cast drops any higher
			// bits.
			byte[] SEND_FLASH_CTRL = new byte[]{ (byte) 0xD1, (byte) command };
			S.comms().sendPacketTerm(SEND_FLASH_CTRL);
			S.configFragOnStateChange();
			Toast.makeText(getContext(), R.string.main_flash_sent,Toast.LENGTH_SHORT).show();
			Dbg.log("Sending flash command " + command);
			
		    // Refresh select controls on the Mimic page
			if (ac instanceof MimicActivity) {
				// This expects the first child of the content view to be a ViewGroup holding the
				// page.
				ViewGroup viewGrp = (ViewGroup) ((ViewGroup) ac.findViewById(android.R.id.content)).getChildAt(0);
				resetChildren(viewGrp);
			}
		}
	}

	// Walk the view tree and make every MiniSelectCTRL re-register and request its value again.
	private static void resetChildren(final ViewGroup viewGrp) {
	  final int N = viewGrp.getChildCount();
	  for (int j = 0; j < N; ++j) {
	      final View child = viewGrp.getChildAt(j);
	      // Recursion happens before the type check, so MiniSelectCTRLs nested at any depth are
	      // reached.
	      if (child instanceof ViewGroup) resetChildren((ViewGroup) child);
	      if (child instanceof MiniSelectCTRL) ((MiniSelectCTRL) child).onWindowVisibilityChanged(View.VISIBLE);
	  }
	}

}
