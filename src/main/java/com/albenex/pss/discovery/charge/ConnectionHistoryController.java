package com.albenex.pss.discovery.charge;

/**
 * Remembers when a device connected. Repeated connects keep the first time until a disconnect.
 */
public class ConnectionHistoryController {

    private Long connectedTime;

    public synchronized void connect() {
        if (connectedTime == null) {
            connectedTime = System.currentTimeMillis();
        }
    }

    public synchronized void disconnect() {
        connectedTime = null;
    }

    /**
     * Milliseconds since the epoch at which the device connected, or null while disconnected.
     */
    public synchronized Long getConnectedTime() {
        return connectedTime;
    }

}
