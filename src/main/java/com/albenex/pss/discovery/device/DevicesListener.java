package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;

/**
 * Told when a device connects or disconnects, when its battery changes and when the discovery
 * answer of a PSS device changes.
 */
public interface DevicesListener {

    void deviceConnected(Device device);

    /**
     * The reason may be null.
     */
    void deviceDisconnected(Device device, ExternalAgentDeviceStatusChangeReason reason);

    void chargeStatusUpdated(Device device, BatteryStatus status);

    void discoveryResponseUpdated(Device device);

}
