/*
 * Defines what the external agent components need from the logic object: connection lifecycle
 * events, delivery of feed events that carry commands, outcome reporting for a command id, RTA
 * support flags, and access to the dock controller, device manager, RTA client and status
 * listener.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.bas.BasStatusListener;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;

public interface ExternalAgentLogic {
    int getMaxConnectTimeSecs();

    void connectionFailed();

    void statusReceived();

    void commandsReceived(FeedEventAdto feedEventAdto);

    /**
     * The command processor calls this to report whether the command with this id succeeded.
     */
    void commandComplete(int id, boolean success);

    String getAgentId();

    IntelligentChargerBase getDockController();

    void setBasSupported(boolean supported);

    void connected();

    void disconnected();

    boolean isBasSupported();

    boolean shouldClientLogConnectionErrors();

    ExternalAgentPollingClient getBasClient();

    DeviceManager getDeviceManager();

    BasStatusListener getBasStatusListener();

    void updateClientCertificateInStatus();

    void resetAllClients();
}
