/*
 * Builds an alert that lets the user switch the connection type between WiFi and Bluetooth. Either
 * button closes the calling activity and stores the chosen type through S.persist(); acting on the
 * new setting is left to other code.
 */
package com.dalvebex.connectUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalvebex.connect.Persistence;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

/**
 * Dialog to help the user select the connection type.
 */
public class ConnectSelectDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    Activity callingActivity = null;

    public ConnectSelectDialog(Activity callingActivity) {
        super(callingActivity);
        this.callingActivity = callingActivity;

        // Set the info
        setMessage(R.string.dp_select_message);

        // Set the buttons
        setPositiveButton(S.getString(R.string.dp_wifi), this);
        setNeutralButton(S.getString(R.string.dp_bluetooth), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button means WiFi and the neutral one Bluetooth; in both cases the activity
        // is finished before the type is saved, and dismissing the dialog otherwise changes
        // nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callingActivity.finish();
            S.persist().setConnectionType(Persistence.CON_WIFI);
        }
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            callingActivity.finish();
            S.persist().setConnectionType(Persistence.CON_BT);
        }
    }
}
