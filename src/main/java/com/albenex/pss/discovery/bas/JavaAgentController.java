package com.albenex.pss.discovery.bas;

import com.albenex.pss.discovery.external_agent.AgentConfiguration;

/**
 * What the agent logic loaded from the RTA jar may ask of the dock controller.
 */
public interface JavaAgentController {
    void notifyReady();

    /**
     * Restarts the service, for when a new RTA jar must be loaded.
     */
    void restartService();

    /**
     * When the device was connected, or null if it is not known.
     */
    Long deviceConnectedTime(String did);

    String getDockControllerId();

    AgentConfiguration agentConfiguration();
}
