/*
 * Shows Bluetooth LE device names reported by S.connection() and lets the user pick one by name.
 * On resume, if Bluetooth is off it asks to enable it and closes; otherwise on Android M and later
 * it requests location permission when neither fine nor coarse is held, then starts a TimerTick
 * thread. The thread posts a list refresh to the UI thread about once a second until onPause sets
 * its cancel flag. A denied permission closes the screen with a message, and tapping a row passes
 * its text to resetConnection as the device name.
 */
package com.dalvebex.connectUI;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.util.Iterator;
import java.util.Set;

public class BtLeConnectActivity extends Activity {

    /**
     * Holds device names, or the single placeholder row when none are known; it is only changed on
     * the UI thread.
     */
    private ArrayAdapter<Object> mPairedDevicesArrayAdapter;
    private ListView pairedListView;

    /**
     * Request code that ties the permission result back to this screen's request.
     */
    static private final int BTLE_CODE = 2;
    /**
     * A new refresh thread is created on every resume; this keeps the latest so onPause can stop
     * it.
     */
    private TimerTick timerTick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_btle);

        // Clear all the ListViews
        mPairedDevicesArrayAdapter = new ArrayAdapter<Object>(this, R.layout.listview_single);

        // Find and set up the ListView for paired devices
        pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Unlike the classic screen, a missing adapter does not stop the flow, so the list still
        // refreshes from S.connection().
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            // If Bluetooth is off, ask to enable it and leave
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   // This needs to be set as its being applied outside of activity context
            S.context().startActivity(enableIntent);
            finish();
        } else {

            // Get the location permission first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The request is made only when both checks fail, so holding either location
                // permission is enough. The request completes asynchronously, and the refresh
                // thread below starts without waiting for its result.
                if (ContextCompat.checkSelfPermission(S.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(S.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, BTLE_CODE);
                }
            }

            // Refresh the list of device names periodically
            timerTick = new TimerTick();
            timerTick.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag lets the thread leave its loop after the current sleep, so one more refresh may
        // still be posted; the thread is not interrupted.
        if (timerTick != null) timerTick.cancelThread = true;
    }

    public void onClickDisconnect(View v) {
        S.connection().resetConnection(null);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case BTLE_CODE: {
                // Only the first result, for fine location, is checked. A denial, or an empty
                // result from a cancelled request, closes the screen.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(S.context, R.string.main_no_btle_message, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // The on-click listener for all devices in the ListViews
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The item text is the device name
            String name = ((TextView) v).getText().toString();
            // The raw row text is passed as the name, so the placeholder row is kept from being
            // picked only by the list being disabled.
            S.connection().resetConnection(name);
            finish();
        }
    };

    public void onClickConnection(View v) {
        new ConnectSelectDialog(this).show();
    }

    private class TimerTick extends Thread {
        public volatile boolean cancelThread = false;

        public void run() {
            // The volatile flag makes the write from onPause visible to this loop without locking.
            while (!cancelThread) {
                // Adapter and list view changes must happen on the UI thread, so each refresh is
                // posted there rather than done on this thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPairedDevicesArrayAdapter.clear();
                        Set<String> pairedDevices = S.connection().getDeviceNames();
                        if (pairedDevices.size() > 0) {
                            Iterator<String> itr = pairedDevices.iterator();
                            for (int x = 0; x < pairedDevices.size(); x++) {
                                mPairedDevicesArrayAdapter.add(itr.next());
                                pairedListView.setEnabled(true);
                            }
                        } else {
                            String noDevices = getResources().getText(R.string.dp_none_paired).toString();
                            mPairedDevicesArrayAdapter.add(noDevices);
                            pairedListView.setEnabled(false);
                        }
                    }
                });

                try {
                    // An interrupt only cuts the wait short; the loop then checks the cancel flag
                    // again.
                    sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
