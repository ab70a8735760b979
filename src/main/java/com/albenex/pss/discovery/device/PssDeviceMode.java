package com.albenex.pss.discovery.device;

/**
 * How a PSS device on the dock's network was found: by its legacy answer, by discovery, through
 * its dev agent, or (set by the dock itself) an agent error.
 */
public enum PssDeviceMode {

    legacy, discovered, dev_agent, agent

}
