/*
 * Shows the WiFi connection screen, whose only action opens the connection-type dialog, which
 * closes this activity when a type is picked.
 */
package com.dalvebex.connectUI;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.dalvebex.usw_movi_v2_android.R;

public class WifiConnectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_wifi);
    }

    public void onClickConnection(View v) {
        new ConnectSelectDialog(this).show();
    }
}
