package com.dalvebex.connect;

import java.util.Set;

/**
 * Stub implementation of the connection interface for BTLE.
 */

public class FreeflySerialServicesBTLE implements ConnectionInterface  {

    /**
     * Every method returns null, 0 or false, or does nothing. Callers get no device name, no MTU
     * and failed sends.
     */
    @Override
    public String getConnectedDeviceName() {
        return null;
    }

    // Method to supply the UI with a list of devices
    @Override
    public Set<String> getDeviceNames() {
        return null;
    }

    @Override
    public int getMaxMTU() {
        return 0;
    }

    @Override
    public void sendConfigurationPacket(byte[] configPacket) {

    }

    @Override
    public boolean sendMessageToDevice(byte[] mesgIn) {
        return false;
    }

    @Override
    public boolean sendMessageToDevice(byte[] mesgIn, int limit) {
        return false;
    }

    @Override
    public void resetConnection() {
    }

    @Override
    public void resetConnection(Object selection) {

    }

    @Override
    public void stopThread() {

    }

}
