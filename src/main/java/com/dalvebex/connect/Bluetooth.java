package com.dalvebex.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.util.Set;

/**
 * Classic Bluetooth link. One scheduler thread owns connecting, receiving and reconnecting to a
 * single BtDevice.
 */
public class Bluetooth implements ConnectionInterface {

    private BluetoothThread bluetoothThread;
    private BtDevice activeDevice;
    volatile boolean reset = false;
    volatile BluetoothDevice resetBtDev = null;

    /**
     * Constructor
     */
    public Bluetooth() {
        // Without an adapter no thread is started, so every send returns false.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
            Toast.makeText(S.context(), R.string.main_no_bluetooth_message, Toast.LENGTH_LONG).show();
        else {
            // Do we have a MAC address saved from the previous session?
            // If yes, then tell the user we are about to try and connect to it.
            // If no, then prompt the user to select a device.
            if (S.persist().getSavedMacAddress().equals(""))
                S.mainActivityOnConnectionStatusChanged(R.string.connection_please_select);
            else
                S.mainActivityOnConnectionStatusChanged(R.string.connection_attempt);

            startThread();
        }
   }

    /**
     * @return either bluetooth status values or the name of the active device
     */
    @Override
    public String getConnectedDeviceName() {
        // Logged on with a device takes precedence over connected, which takes precedence over the
        // plain connect text.
        String connectedDeviceModelName = S.getString(R.string.dp_connect);
        if (S.globals().connected)
            connectedDeviceModelName = S.getString(R.string.dp_connect_pending);
        if ((activeDevice != null) && (S.globals().isLoggedOn())) {
            connectedDeviceModelName = S.getString(R.string.dp_connected) + activeDevice.getName();
        }
        return connectedDeviceModelName;
    }

    /**
     * Return the maximum transmission unit in bytes.
     */
    @Override
    public int getMaxMTU() {
        // Fixed cap in bytes reported to callers.
        return 224;
    }

    @Override
    public void sendConfigurationPacket(byte[] packet) {
        // Nothing to do here for BT
    }

    @Override
    public boolean sendMessageToDevice(byte[] msg) {
        // returns success/failure
        return sendMessageToDevice(msg, msg.length);
    }

    /**
     * False when no device exists yet or the write fails.
     */
    @Override
    public boolean sendMessageToDevice(byte[] msg, int limit) {
        // returns success/failure
        return ((activeDevice != null) && activeDevice.doSend(msg, limit));
    }

    @Override
    public void resetConnection() {
        // Forget the saved MAC and reconnect
        if (activeDevice != null) {
            // Reconnects to the same device. The scheduler clears the saved MAC while handling the
            // reset.
            resetConnection(activeDevice.bluetoothDevice);
        }
    }

    /**
     * Reset the bluetooth connection by destroying and creating anew
     * @param btd The new device
     */
    @Override
    public void resetConnection(Object btd) {
        // Setting this flag allows the scheduler to destroy and recreate the device
        resetBtDev = (BluetoothDevice)btd;
        // Only flags the request. The scheduler thread does the close and reconnect on its next
        // pass, within about 20 ms.
        reset = true;
    }

    /**
     * Stop the thread. The calling process is blocked until the thread closes.
     */
    @Override
    public synchronized void stopThread() {
        // Streaming is switched off while the link is still up, before the thread closes the
        // socket.
        if (S.globals().isLoggedOn()) {
            // Make sure the stream of continuous data is switched off
            S.globals().streaming = false;
            S.comms().setupStream();
        }
        // Now tell the scheduler thread to exit...
        if (bluetoothThread != null) {
            bluetoothThread.cancel();
            // Wait for thread to finish
            try { bluetoothThread.join(); } catch (InterruptedException e) { }
            bluetoothThread = null;
        }
    }

    @Override
    public Set<String> getDeviceNames() {
        // Always null for this transport.
        return null;
    }

    // Start the scheduler thread
    private void startThread() {
        // Sanity check
        if (bluetoothThread == null) {
            // The null check prevents a second scheduler from starting.
            bluetoothThread = new BluetoothThread();
            bluetoothThread.start();
        }
    }

    /**
     * This scheduler tries to connect to the saved MAC device if there is one.
     * If not, then the user is prompted to choose a device.
     * Connection may be requested by the saved MAC or by a reset request with a new device.
     * Once connected, the connection is reported to the comms.
     * When disconnection occurs, the loss is reported, and the process is repeated.
     */
    private class BluetoothThread extends Thread {
        private boolean requestExit;

        public void cancel() {
            requestExit = true;
            interrupt(); // if thread is sleeping then this breaks out immediately
        }

        public void run() {

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            // Scheduler
            while (!requestExit) {
                // Each pass connects if needed, reports a new connection once, then drains any
                // received bytes.
                if ((activeDevice != null) && !requestExit) {
                    if (!activeDevice.isConnected() && !requestExit) {
                        activeDevice.doConnect();
                    }
                    if (activeDevice.isConnected()) {
                        // getStateChanged consumes the change, so saving the MAC and
                        // processConnectionMade happen once per connect.
                        if (activeDevice.getStateChanged() && !requestExit) {
                            S.persist().setSavedMacAddress(activeDevice.getAddress());
                            S.comms().processConnectionMade();
                        }
                        activeDevice.doReceive();
                    }
                }
                try {
                    sleep(20);
                } catch (InterruptedException e) {
                    // nothing
                }
                if (!requestExit) {
                    // Detect disconnect or startup and deal with user selecting / changing device
                    if (((activeDevice == null) || (!activeDevice.isConnected())) && (activeDevice != null)){
                        if (activeDevice.getStateChanged()) {
                            Dbg.log("BT", "connection_lost");
                            S.comms().processConnectionLost(R.string.connection_lost);
                        }
                    }
                }
                if (!requestExit) {
                    if (activeDevice == null) {
                        // handle disconnected device - try to reconnect
                        String savedMac = S.persist().getSavedMacAddress();
                        // Only bonded devices are matched against the saved MAC. An unbonded
                        // device is never picked up here.
                        if (!savedMac.equals("")) {
                            for (BluetoothDevice btd : adapter.getBondedDevices()) {
                                String mac = btd.getAddress();
                                if (savedMac.equals(mac)) {
                                    Dbg.logStartTime("BT", "Connect saved MAC attempt");
                                    activeDevice = new BtDevice(btd);
                                }
                            }
                        }
                        // The saved MAC is not bonded, so prompt and clear it. The prompt then
                        // appears once rather than on every pass.
                        if (activeDevice == null) {
                            if (!S.persist().getSavedMacAddress().equals("")) {
                                // Saved MAC is not a bonded device, so prompt user to select a device
                                S.mainActivityOnConnectionStatusChanged(R.string.connection_please_select);
                                // Clear the saved MAC address - it may be bad
                                S.persist().setSavedMacAddress("");
                            }
                        }
                    }
                }
                // The reset runs on this thread, so closing the socket does not overlap doReceive
                // above.
                if (reset) {
                    // Cleared first, so a request made while this one is handled is kept.
                    reset = false;
                    // Destroy the active device and maybe reinitialise it
                    S.persist().setSavedMacAddress("");
                    if (resetBtDev != null) {
                        Dbg.logStartTime("BT", "Connect/reset attempt request");
                        // User forced a reset on the saved MAC
                        if (activeDevice != null)
                            activeDevice.closeSocket();
                        // Tell the app the connection is in progress
                        S.comms().processConnectionLost(R.string.connection_attempt);
                        activeDevice = new BtDevice(resetBtDev);
                    } else {
                        Dbg.logStartTime("BT", "Disconnect request");
                        // User is forcing 'please select' so clear the saved MAC
                        S.comms().processConnectionLost(0);
                        if (activeDevice != null)
                            activeDevice.closeSocket();
                        activeDevice = null;
                    }
                }
            }
            // Closed on exit, so stopThread returns with no socket open.
            if (activeDevice != null){
                activeDevice.closeSocket();
                activeDevice = null;
            }
        }
    }
}
