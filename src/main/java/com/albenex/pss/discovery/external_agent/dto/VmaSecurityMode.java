/*
 * Three modes, OPEN, TRIAL and NORMAL, held in ExternalAgentSecurityAdto.mode.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum VmaSecurityMode {

    OPEN, TRIAL, NORMAL

}
