package com.albenex.pss.discovery.device;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.util.List;

/**
 * A PSS device the local daemon found on the dock's network, as the daemon reports it.
 */
public class PssDevice {

    private String did;
    private Device.DeviceType type;
    private PssDeviceMode mode;
    private String shortId;
    private String hardwareRevision;
    private List<String> capabilities;
    /** The dock's address on the network interface the device is reached through. */
    private InetAddress interfaceIpAddress;
    /** True when the daemon forwards the device's traffic. */
    private boolean forwarding;
    /** The device's discovery answer as JSON text, null when it gave none. */
    private String discoveryResponse;

    public String getDid() {
        return did;
    }

    public Device.DeviceType getType() {
        return type;
    }

    public PssDeviceMode getMode() {
        return mode;
    }

    public String getShortId() {
        return shortId;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public List<String> getCapabilities() {
        return capabilities;
    }

    public InetAddress getInterfaceIpAddress() {
        return interfaceIpAddress;
    }

    public boolean isForwarding() {
        return forwarding;
    }

    public String getDiscoveryResponse() {
        return discoveryResponse;
    }

    /**
     * Reads a device from the daemon's JSON, where the discovery answer is a JSON value of its
     * own; it is kept as its JSON text.
     */
    public static class Adapter implements JsonDeserializer<PssDevice> {

        private static final Gson GSON = new Gson();

        @Override
        public PssDevice deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject().deepCopy();
            JsonElement response = object.remove("discoveryResponse");
            PssDevice device = GSON.fromJson(object, PssDevice.class);
            device.discoveryResponse = response == null || response.isJsonNull() ? null : response.toString();
            return device;
        }
    }
}
