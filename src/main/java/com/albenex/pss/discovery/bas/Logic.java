/*
 * Operations of the agent logic that BasLogicImpl creates, starts, forwards control calls to and
 * finally shuts down.
 */
package com.albenex.pss.discovery.bas;

import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;

public interface Logic {
    void shutdown();
    void start() throws Exception;
    boolean isActive();
    void deactivate();
    void activate();
    boolean isReady();
    void touchAssignScan(String touchDeviceId, TouchAssignInitiator touchAssignInitiator);
}
