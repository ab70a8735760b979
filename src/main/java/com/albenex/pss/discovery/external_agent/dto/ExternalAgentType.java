/*
 * The kind of agent that is named in the register message.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum ExternalAgentType {

    dock_controller,
    test

}
