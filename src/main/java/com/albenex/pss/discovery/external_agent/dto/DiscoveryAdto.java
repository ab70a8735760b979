package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.device.PssDeviceMode;

/**
 * How a device was found, and the device's last discovery response as it sent it.
 */
public class DiscoveryAdto {

    public PssDeviceMode mode;

    public String response;

}
