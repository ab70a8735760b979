package com.albenex.pss.discovery.external_agent.dto;

/**
 * The assignment a device holds: read from the device and written to it by ASSIGN.
 */
public class ExternalAgentDeviceMetadataAdto {

    public String userId;

}
