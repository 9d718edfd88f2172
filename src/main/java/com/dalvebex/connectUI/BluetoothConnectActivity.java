/*
 * Lists the phone's bonded Bluetooth devices so the user can pick one for the shared connection.
 * Each onResume rebuilds the adapter, the list wiring and the text-to-device map from scratch, so
 * the list matches the current bond set. The row text built by format is both the shown label and
 * the map key, which is how a tap resolves back to a BluetoothDevice. Picking a device or
 * disconnecting hands the choice to S.connection() and closes the screen. If Bluetooth is off, the
 * screen asks to enable it and closes at once.
 */
package com.dalvebex.connectUI;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class BluetoothConnectActivity extends Activity {

    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ListView pairedListView;
    /**
     * Maps each row's "name\naddress" text to its device, so the click handler can find the device
     * from the tapped row.
     */
    private HashMap<String, BluetoothDevice> allBtDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_bluetooth);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clear all the ListViews
        mPairedDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.listview_single);

        // Find and set up the ListView for paired devices
        pairedListView = findViewById(R.id.dp_paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        // Clear all the BT devices on resuming
        allBtDevices = new HashMap<String, BluetoothDevice>();
        // A null default adapter means no Bluetooth hardware; the list then stays empty and no row
        // can be picked.
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null) {
            if (!mBtAdapter.isEnabled()) {
                // If Bluetooth is off, ask to enable it and leave
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   // This needs to be set as its being applied outside of activity context
                S.context().startActivity(enableIntent);
                // The screen closes rather than waiting for the enable result, so the user must
                // open it again once Bluetooth is on.
                finish();

            } else {
                // Get a set of currently paired devices
                Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    mPairedDevicesArrayAdapter.clear();
                    Iterator<BluetoothDevice> itr = pairedDevices.iterator();
                    for (int x = 0; x < pairedDevices.size(); x++) {
                        BluetoothDevice device = itr.next();
                        // Devices whose name and address text is already present are not added
                        // again, so two bonded devices with identical text show as one row tied to
                        // the first.
                        if (!allBtDevices.containsKey(format(device))) {
                            mPairedDevicesArrayAdapter.add(format(device));
                            allBtDevices.put(format(device), device);
                        }

                        // Highlight the currently saved mac address
                        if (S.persist().getSavedMacAddress().equals(device.getAddress()))
                            pairedListView.setItemChecked(x, true);
                    }
                    pairedListView.setEnabled(true);
                } else {
                    mPairedDevicesArrayAdapter.clear();
                    String noDevices = getResources().getText(R.string.dp_none_paired).toString();
                    mPairedDevicesArrayAdapter.add(noDevices);
                    // With only the placeholder row, the list is disabled so it can't be tapped;
                    // the click handler would also ignore it, since the text is not in the map.
                    pairedListView.setEnabled(false);
                }
            }
        }
    }

    private String format(BluetoothDevice device) {
        // A device with a null name gives text starting with "null", because Java string
        // concatenation writes null that way. The result must equal the rendered row exactly,
        // since taps are looked up by the TextView's text.
        return device.getName() + "\n" + device.getAddress();
    }

    // The on-click listener for all devices in the ListViews
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The item text (name and address) is the key of the device
            String info = ((TextView) v).getText().toString();
            // Taps on text that is not in the map, such as the no-devices placeholder, do nothing
            // and leave the screen open.
            if (allBtDevices.containsKey(info)) {
                S.connection().resetConnection(allBtDevices.get(info));
                finish();
            }
        }
    };

    public void onClickConnection(View v) {
        new ConnectSelectDialog(this).show();
    }

    public void onClickDisconnect(View v) {
        S.connection().resetConnection(null);
        finish();
    }

    public void onClickDiscover(View v) {
        // Opening the system Bluetooth settings lets the user pair new devices; if starting it
        // throws, for example when no activity handles the action, a toast explains the manual
        // route instead.
        try {
            Intent intentBluetooth = new Intent();
            intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intentBluetooth);
        } catch (Exception e) {
            Toast.makeText(this, "This device does not support BT launch.  Please select Bluetooth Pairing in Android system menu", Toast.LENGTH_LONG).show();
        }
    }
}
