package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.dock.platform.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

/**
 * Keeps the devices on the dock: controllers of devices connected on the device WebSocket, PSS
 * devices reported by the local daemon and agent comms devices. Listeners are told of changes on
 * the executor.
 */
public class DeviceManager {

    private static final Log LOG = Log.makeLog();

    private final ScheduledExecutorService executor;
    private final List<DevicesListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, DeviceController> controllers = new HashMap<>();
    private Map<String, PssDevice> pssDevices = new HashMap<>();
    private final Map<String, Device> dcAgentCommsDevices = new HashMap<>();

    public DeviceManager(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public void addListener(DevicesListener listener) {
        listeners.add(listener);
    }

    private void tell(Consumer<DevicesListener> event) {
        executor.execute(() -> listeners.forEach(event));
    }

    /**
     * A device connecting again under the same did replaces its earlier controller.
     */
    public void deviceConnected(DeviceController controller) {
        synchronized (this) {
            controllers.put(controller.getDid(), controller);
        }
        LOG.info("Device %s connected", controller.getDid());
        tell(l -> l.deviceConnected(controller.getDevice()));
    }

    /**
     * Ignored for a controller that was replaced by a newer one for the same did.
     */
    public void deviceDisconnected(DeviceController controller, ExternalAgentDeviceStatusChangeReason reason) {
        synchronized (this) {
            if (!controllers.remove(controller.getDid(), controller)) {
                return;
            }
        }
        LOG.info("Device %s disconnected", controller.getDid());
        tell(l -> l.deviceDisconnected(controller.getDevice(), reason));
    }

    public void chargeStatusUpdated(DeviceController controller) {
        tell(l -> l.chargeStatusUpdated(controller.getDevice(), controller.getBatteryStatus()));
    }

    /**
     * Null for a did with no connected device.
     */
    public synchronized DeviceController getDeviceByDid(String did) {
        return controllers.get(did);
    }

    public synchronized List<DeviceController> getConnectedDevices() {
        return new ArrayList<>(controllers.values());
    }

    public synchronized PssDevice findPssDevice(String did) {
        return pssDevices.get(did);
    }

    public synchronized List<PssDevice> getPssDevices() {
        return new ArrayList<>(pssDevices.values());
    }

    public synchronized boolean noPssDevices() {
        return pssDevices.isEmpty();
    }

    /**
     * The update holds every PSS device the daemon sees now: new ones are reported connected,
     * missing ones disconnected, and those whose mode or discovery answer changed are reported
     * updated.
     */
    public void updatePssDevices(PssDevicesUpdateAdto update) {
        Map<String, PssDevice> next = new HashMap<>();
        if (update.devices != null) {
            for (PssDevice device : update.devices) {
                next.put(device.getDid(), device);
            }
        }
        Map<String, PssDevice> previous;
        synchronized (this) {
            previous = pssDevices;
            pssDevices = next;
        }
        for (PssDevice old : previous.values()) {
            if (!next.containsKey(old.getDid())) {
                tell(l -> l.deviceDisconnected(new Device(old), null));
            }
        }
        for (PssDevice device : next.values()) {
            PssDevice old = previous.get(device.getDid());
            if (old == null) {
                tell(l -> l.deviceConnected(new Device(device)));
            } else if (old.getMode() != device.getMode()
                    || !Objects.equals(old.getDiscoveryResponse(), device.getDiscoveryResponse())) {
                tell(l -> l.discoveryResponseUpdated(new Device(device)));
            }
        }
    }

    public synchronized List<Device> getDcAgentCommsDevices() {
        return new ArrayList<>(dcAgentCommsDevices.values());
    }

    public synchronized void addDcAgentCommsDevice(Device device) {
        dcAgentCommsDevices.put(device.getDid(), device);
    }

    public synchronized void removeDcAgentCommsDevice(Device device) {
        dcAgentCommsDevices.remove(device.getDid());
    }

    /**
     * Listeners hear nothing more after this.
     */
    public void shutDown() {
        listeners.clear();
    }
}
