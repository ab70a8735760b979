package com.albenex.pss.discovery.agentComms;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgentComms.impl.DcCommsAsyncSocketServer;
import com.albenex.devAgentComms.impl.DcCommsServerInfo;
import com.albenex.devAgentComms.impl.DcCommsServerMessageHandler;
import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DevicesListener;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.discovery.util.UriUtil;
import com.albenex.pss.dock.platform.util.Log;
import com.google.gson.Gson;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Starts the DC Agent Comms server on localhost and reports attached agent devices to the devices listener.
 */
public class AgentCommsManager {
    public static final int PORT = 9264;
    public static final Log LOG = Log.makeLog();
    private DcCommsAsyncSocketServer server;
    private DevicesListener devicesListener;

    public AgentCommsManager(ExternalAgentLogicImpl logic, ContextHttpClient httpClient, ScheduledExecutorService executor, AgentConfiguration configuration) {
        devicesListener = logic;

        try {
            URI serverUri = UriUtil.createUri().
                    scheme(configuration.getApiUrlScheme()).
                    host(configuration.getApiHost()).
                    port(configuration.getApiPortOrMinusOne()).
                    build();
            ExternalAgentDeviceLocationAdto loc = new ExternalAgentDeviceLocationAdto();
            IntelligentChargerBase dc = logic.getDockController();
            // Without a dock controller the location has no dockController entry, and the proxy
            // address below falls back to the default devagent proxy port.
            if (dc != null) {
                loc.dockController = DockControllerLocationAdto.create(dc);
            }

            String locationOpaque = new Gson().toJson(loc);

            DcCommsServerInfo serverInfo = new DcCommsServerInfo(
                    serverUri.toString(),
                    configuration.getApiKey(),
                    configuration.getApiSecret(),
                    locationOpaque
            );
            // Listens only on the loopback interface; the second loopback address points at the
            // devagent proxy, whose port comes from the dock controller when there is one.
            server = new DcCommsAsyncSocketServer(
                    new InetSocketAddress("127.0.0.1", PORT),
                    httpClient,
                    executor,

                    // Local devagent proxy server address
                    new InetSocketAddress("127.0.0.1", dc != null ? dc.getDevagentProxyServerPort() : IntelligentChargerBaseImpl.DEVAGENT_HTTP_PROXY_PORT),

                    // trim headers
                    true,

                    new DcCommsLogger(),
                    16384,
                    16384,
                    65536);

            // The listener and server info are set before start() so the server is fully
            // configured when it begins running.
            server.setAttachmentListener(new AgentAttachmentListener());
            server.setDcCommsServerInfo(serverInfo);
            server.start();
        } catch (Throwable t) {
            // Catching Throwable keeps a failed setup from escaping the constructor; server stays
            // null if the failure came before it was assigned, which is why stop() checks it.
            LOG.error(t, "Failed to start DC comms server");
        }
    }

    public void stop() {
        if (server != null) {
            server.shutdown();
        }
    }

    private static class DcCommsLogger implements DevAgentLogger {
        @Override
        public void trace(String s) {
            LOG.trace(s);
        }

        @Override
        public void info(String s) {
            LOG.info(s);
        }

        @Override
        public void error(String s) {
            LOG.error(s);
        }

        @Override
        public void error(Throwable throwable, String s) {
            LOG.error(throwable, s);
        }
    }

    private class AgentAttachmentListener implements DcCommsServerMessageHandler.AttachmentListener {
        /**
         * Holds the currently attached devices by did; the synchronized handlers guard this plain
         * HashMap.
         */
        HashMap<String, Device> devices = new HashMap<>(); // did -> Device

        @Override
        public synchronized void deviceAttached(String did) {
            Device d = new Device(Device.DeviceType.dcAgentComms, did, null, true);
            // put returns the previous mapping, so a repeated attach of the same did replaces the
            // stored Device but notifies the listener only the first time.
            if (devices.put(did, d) == null) {
                devicesListener.deviceConnected(d);
            }
        }

        @Override
        public synchronized void deviceDetached(String did) {
            // Only a did recorded as attached produces a disconnect, and the listener gets the
            // same Device instance that was reported on connect.
            Device d = devices.remove(did);
            if (d != null) {
                devicesListener.deviceDisconnected(d, null);
            }
        }
    }
}
