/*
 * Carries one device's state in a status post: identity, connection status and the reason it
 * changed, battery, location, hardware and capabilities, plus files found and files deleted.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.device.Device.DeviceType;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * One device's entry in a status message. The file lists start empty so updates can append.
 */
public class ExternalAgentDeviceAdto {

    public String did;

    public DeviceType type;

    public String shortId;

    public ExternalAgentDeviceStatus status;

    public ExternalAgentDeviceStatusChangeReason statusChangeReason;

    public DiscoveryAdto discovery;

    public ExternalAgentDeviceMetadataAdto metadata;

    public List<ExternalAgentFileAdto> discoveredFiles = new ArrayList<>();

    /**
     * Holds names only, while discoveredFiles also carries size and modification time.
     */
    public List<String> deletedFiles = new ArrayList<>();

    public BatteryStatus batteryStatus;

    public ExternalAgentDeviceLocationAdto location;

    public PssHardwareAdto hardware;

    /**
     * Unlike the two file lists, this starts null until it is set.
     */
    public List<String> deviceCapabilities;

}
