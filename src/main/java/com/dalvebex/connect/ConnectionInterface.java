package com.dalvebex.connect;

import java.util.Set;

/**
 * This interface is to be implemented by ALL bluetooth communication methods.
 * It defines the boundary between lower level communications code and the uppper level message processing.
 */

public interface ConnectionInterface {
    // Return the name of the connected device, or enumerated connection state (e.g. connecting, connected)
    String getConnectedDeviceName();

    // Method to supply the UI with a list of devices
    Set<String> getDeviceNames();

    // Method to return the maximum number of bytes to send in a single call
    int getMaxMTU();

    // Some devices need to be sent configuration, and they have to do this independently, whereas BT
    // is a data stream. Therefore, implementation of this method may be required, but normally not needed.
    void sendConfigurationPacket(byte[] configPacket);

    // Send an outbound packet from the schedule
    boolean sendMessageToDevice(byte[] mesgIn);

    // Same as above but specifies how many bytes to send
    boolean sendMessageToDevice(byte[] mesgIn, int limit);

    // Request a complete reset of the connection
    void resetConnection();

    // Reset the connection to the supplied device
    void resetConnection(Object selection);

    // Stop the connection thread
    void stopThread();
}
