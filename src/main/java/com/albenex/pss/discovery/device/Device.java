package com.albenex.pss.discovery.device;

import java.util.List;

/**
 * A device on the dock as the status reports see it. A standalone device has no controller in
 * the device manager: it is reported as it is, without files or metadata.
 */
public class Device {

    public enum DeviceType {
        /** A PSS device on the dock's network, reported by the local daemon. */
        pss,
        /** A PSS device of the newer kind, reported by the local daemon. */
        hipss,
        /** A device attached through the local agent comms port. */
        dcAgentComms,
        /** A device connected on the device WebSocket. */
        handheld
    }

    private final DeviceType type;
    private final String did;
    private final String shortId;
    private final boolean standalone;
    private final PssDevice pssDevice;

    public Device(DeviceType type, String did, String shortId, boolean standalone) {
        this(type, did, shortId, standalone, null);
    }

    public Device(PssDevice pssDevice) {
        this(pssDevice.getType(), pssDevice.getDid(), pssDevice.getShortId(), true, pssDevice);
    }

    private Device(DeviceType type, String did, String shortId, boolean standalone, PssDevice pssDevice) {
        this.type = type;
        this.did = did;
        this.shortId = shortId;
        this.standalone = standalone;
        this.pssDevice = pssDevice;
    }

    public DeviceType getType() {
        return type;
    }

    public String getDid() {
        return did;
    }

    public String getShortId() {
        return shortId;
    }

    /**
     * True when the device manager holds a controller for this device's did.
     */
    public boolean hasDeviceManager() {
        return !standalone;
    }

    /**
     * Null unless the device came from the local daemon.
     */
    public PssDevice getPssDevice() {
        return pssDevice;
    }

    /**
     * PSS devices only.
     */
    public String getHardwareRevision() {
        return pssDevice.getHardwareRevision();
    }

    /**
     * PSS devices only.
     */
    public List<String> getCapabilities() {
        return pssDevice.getCapabilities();
    }
}
