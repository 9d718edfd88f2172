package com.dalvebex.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelFileDescriptor;

import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.S;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Represents a single instance of a bluetooth device
 */

public class BtDevice {

    protected BluetoothDevice bluetoothDevice;
    /**
     * Must match the service record the device advertises for RFCOMM.
     */
    private static final UUID APP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // The status seen at the last state change check
    private int oldStatus;
    /**
     * oldStatus starts at 0, which no status equals, so the first getStateChanged always returns
     * true.
     */
    private static final int
            STATUS_NOSOCKET = 2,
            STATUS_CONNECTED = 5,
            STATUS_BT_OFF = 6,
            STATUS_EMPTY = 8;
    private int status;
    private BluetoothSocket socket;
    byte[] buffer = new byte[1024];  // buffer store for the stream
    int length;

    public BtDevice(BluetoothDevice btDev){
        if (btDev == null){
            // A null device stays EMPTY. It never connects, and closeSocket does nothing.
            status = STATUS_EMPTY;
        } else {
            bluetoothDevice = btDev;
            // Mark the device as off if the adapter is disabled
            boolean on = BluetoothAdapter.getDefaultAdapter().isEnabled();
            // A device created with the adapter off stays BT_OFF. doConnect only acts on NOSOCKET,
            // so a new BtDevice is needed.
            status = on ? STATUS_NOSOCKET : STATUS_BT_OFF;
        }
    }

    /**
     * Check for change in the status since the last call
     * @return true for a change, otherwise false
     */
    public boolean getStateChanged(){
        if (status == oldStatus){
            return false;
        } else {
            oldStatus = status;
            return true;
        }
    }

    /**
     * @return the name/address of the bluetooth device
     */
    public String getAddress(){
        return bluetoothDevice.getAddress();
    }
    public String getName(){
        return bluetoothDevice.getName();
    }

    /**
     * Get waiting data from this device if there is any, and load into the buffer
     */
    public void doReceive(){
        // Reset each call so a stale count is never passed to comms.
        length = 0;
        if (isConnected()){
            try {
                // The available() check keeps read() from blocking the scheduler. At most 1024
                // bytes are read per pass.
                if (socket.getInputStream().available() > 0)
                    length = socket.getInputStream().read(buffer);
            } catch (Exception e) {
                Dbg.log("BT", "Connection lost " + e.toString());
                closeSocket();
            }
            if (length > 0)
                S.comms().receiveData(length, buffer);
        }
    }

    /**
     * Open connection to paired device
     */
    public void doConnect() {
        // Only try to connect when there is no socket
        if (status == STATUS_NOSOCKET) {
            try {
                socket = bluetoothDevice.createRfcommSocketToServiceRecord(APP_UUID);
                // Blocks the scheduler thread until it connects or throws.
                socket.connect();
                status = STATUS_CONNECTED;
            } catch (Exception e1) {
                Dbg.log("BT", "FAIL [" + e1.getMessage() + "]");
            }
            // After a failure, closeSocket returns the state to NOSOCKET so the next pass retries.
            if (status == STATUS_CONNECTED) {
                Dbg.logMeasureTime("BT", "success " + bluetoothDevice.getName());
            } else
                closeSocket();
        }
    }

    /**
     * Send an outbound packet from the schedule, returning the success/fail
     * @param msg to send
     * @param maxLen number of bytes to send
     * @return true if success, otherwise false
     */
    public synchronized boolean doSend(byte[] msg, int maxLen) {
        // Synchronized, so sends from other threads are serialised. A write error closes the
        // socket on the caller's thread.
        boolean success = false;
        if (status == STATUS_CONNECTED) {
            try {
                if (socket.isConnected()) {
                    socket.getOutputStream().write(msg, 0, maxLen);
                    success = true;
                }
            } catch (Exception e){
                Dbg.log("BT", "Connection lost " + e.toString());
                closeSocket();
            }
        }
        return success;
    }

    public boolean isConnected(){
        return status == STATUS_CONNECTED;
    }

    /**
     * Close this socket and set to the no-socket state
     */
    public void closeSocket(){
        BluetoothSocket closing = socket;
        if ((status != STATUS_EMPTY) && (closing != null)) {
            // Set first so isConnected turns false before the delays. The scheduler may connect a
            // new socket meanwhile; only the one taken here is closed and cleared.
            status = STATUS_NOSOCKET; // Always allows retry connection
            // Make sure input stream is not blocked when we close! Otherwise all hell breaks loose...
            try { Thread.sleep(250); } catch (Exception e) {  }
            try { clearFileDescriptor(closing); closing.close();  } catch (Exception e) {  }
            try { Thread.sleep(250); } catch (Exception e) {  }
            if (socket == closing) socket = null;
            Dbg.logMeasureTime("BT", "Socket Closed");
        }
    }

    /**
     * Locks this device, the same lock doSend uses.
     */
    private synchronized void clearFileDescriptor(BluetoothSocket socket)
    {
        try {
            Field field = BluetoothSocket.class.getDeclaredField("mPfd");
            field.setAccessible(true);
            ParcelFileDescriptor mPfd = (ParcelFileDescriptor) field.get(socket);
            if (mPfd != null)
                mPfd.close();
        } catch (Exception e)
        {
            Dbg.log("BT", "LocalSocket could not be cleanly closed.");
            // Ignore errors
        }
    }
}
