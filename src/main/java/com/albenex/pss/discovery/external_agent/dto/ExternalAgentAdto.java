package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.DockControllerConfiguration;

/**
 * Sent on register. Only a dock controller agent fills hardware, firmware and configuration.
 */
public class ExternalAgentAdto {

    public String agentId;

    public ExternalAgentType agentType;

    public ExternalAgentCapability[] agentCapabilities;

    public PssHardwareAdto hardware;

    public PssFirmwareAdto firmware;

    public DockControllerConfiguration dockControllerConfiguration;

}
