package com.albenex.pss.discovery.external_agent.dto;

/**
 * Why a device's status changed: taken out of the dock, its connection lost, or the dock shutting
 * down.
 */
public enum ExternalAgentDeviceStatusChangeReason {

    UNDOCKED,
    CONNECTION_LOST,
    SHUTDOWN

}
