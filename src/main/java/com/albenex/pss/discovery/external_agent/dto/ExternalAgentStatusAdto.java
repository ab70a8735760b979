package com.albenex.pss.discovery.external_agent.dto;

import java.util.List;

/**
 * One status post. sequenceNumber runs 1..99 and wraps; lastSequenceNumber is the previous post's
 * number, null on the first post of a session.
 */
public class ExternalAgentStatusAdto {

    public String agentId;

    public List<ExternalAgentDockAdto> dockStatuses;

    public List<ExternalAgentDeviceAdto> deviceStatuses;

    public List<ExternalAgentCommandResponseAdto> commandResponses;

    public Integer lastSequenceNumber;

    public int sequenceNumber;

}
