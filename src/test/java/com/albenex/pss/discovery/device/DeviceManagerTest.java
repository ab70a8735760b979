/*
 * Tests DeviceManager on PSS device lists parsed with PssDevice.Adapter. A listener turns each
 * callback into a short string in a queue, and the test reads the queue with timeouts. It sends
 * the same device, a changed discovery response and then an empty list, checking that only
 * connect, update and disconnect events appear, in that order.
 */
package com.albenex.pss.discovery.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * PSS device lists from the local daemon (PUT /update), read as the dock's HTTP server reads them.
 */
class DeviceManagerTest {

    /**
     * The adapter is registered so PssDevice entries parse as the dock's HTTP server parses them.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(PssDevice.class, new PssDevice.Adapter()).create();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private void update(DeviceManager devices, String json) {
        devices.updatePssDevices(gson.fromJson(json, PssDevicesUpdateAdto.class));
    }

    @Test
    void daemonListsReportConnectedChangedAndGoneDevices() throws Exception {
        // The executor is handed to DeviceManager, so events are polled with a timeout rather than
        // read at once.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        DeviceManager devices = new DeviceManager(executor);
        devices.addListener(new DevicesListener() {
            @Override
            public void deviceConnected(Device device) {
                // Records did, type and hasDeviceManager; the device here must show false.
                events.add("connected " + device.getDid() + " " + device.getType() + " " + device.hasDeviceManager());
            }

            @Override
            public void deviceDisconnected(Device device, ExternalAgentDeviceStatusChangeReason reason) {
                events.add("disconnected " + device.getDid());
            }

            @Override
            public void chargeStatusUpdated(Device device, BatteryStatus status) {
                events.add("battery " + device.getDid());
            }

            @Override
            public void discoveryResponseUpdated(Device device) {
                events.add("updated " + device.getDid() + " " + device.getPssDevice().getDiscoveryResponse());
            }
        });
        // %s sets the discovery response's model, so only that field differs between updates.
        String device = "{\"did\":\"pss-1\",\"type\":\"pss\",\"mode\":\"discovered\",\"interfaceIpAddress\":\"192.168.7.1\","
                + "\"forwarding\":true,\"discoveryResponse\":{\"model\":\"%s\"}}";

        update(devices, "{\"devices\":[" + String.format(device, "A") + "]}");
        assertEquals("connected pss-1 pss false", events.poll(5, TimeUnit.SECONDS));
        assertFalse(devices.noPssDevices());

        // The unchanged repeat raises no event, so the next event polled is the update for model
        // B.
        update(devices, "{\"devices\":[" + String.format(device, "A") + "]}");
        update(devices, "{\"devices\":[" + String.format(device, "B") + "]}");
        assertEquals("updated pss-1 {\"model\":\"B\"}", events.poll(5, TimeUnit.SECONDS));

        // An empty list removes the device and reports it disconnected.
        update(devices, "{\"devices\":[]}");
        assertEquals("disconnected pss-1", events.poll(5, TimeUnit.SECONDS));
        assertTrue(devices.noPssDevices());
        // No battery or extra events may remain in the queue.
        assertEquals(0, events.size());
        executor.shutdownNow();
    }
}
