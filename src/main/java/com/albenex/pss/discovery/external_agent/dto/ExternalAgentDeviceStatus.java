/*
 * A device's connection state, as reported in status posts.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum ExternalAgentDeviceStatus {

    CONNECTED,
    DISCONNECTED,
    ERROR

}
