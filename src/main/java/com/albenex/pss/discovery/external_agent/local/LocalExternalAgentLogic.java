/*
 * Implements ExternalAgentLogic for a local run. At construction it starts a
 * DockControllerHttpServer with a plain and a TLS connector on its own single-thread scheduler and
 * logs the connectors it reports. Most callbacks only log; queries return fixed answers, BAS is
 * reported as unsupported, and the device manager and BAS status listener accessors throw
 * UnsupportedOperationException.
 */
package com.albenex.pss.discovery.external_agent.local;

import com.albenex.pss.discovery.DockControllerHttpServer;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.bas.BasStatusListener;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.util.ServerCertificateUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import pss.org.eclipse.jetty.util.ssl.SslContextFactory;

public class LocalExternalAgentLogic implements ExternalAgentLogic {
    private static final Log LOG = Log.makeLog();
    private final IntelligentChargerBase dockController;
    private final DockControllerHttpServer server;

    /**
     * Throws whatever server start throws, so the logic object exists only once the server is
     * running.
     */
    public LocalExternalAgentLogic(IntelligentChargerBase dockController, String did) throws Exception {
        this.dockController = dockController;
        DockControllerHttpServer.ServerCreateInfo serverCreationInfo = getServerCreationInfo(did);
        server = new DockControllerHttpServer(null, null, null, Executors.newSingleThreadScheduledExecutor(), serverCreationInfo);
        // The TLS connector is given no port here, so the logged descriptors show the ports
        // actually in use.
        List<DockControllerHttpServer.ServerConnectorDescriptor> connectors = server.start();
        connectors.forEach(connector -> LOG.info("Connector: name (%s), port (%s)", connector.name(), connector.port()));
    }

    private static DockControllerHttpServer.ServerCreateInfo getServerCreationInfo(String did) {
        // A plain connector on port 8080 and a TLS connector using a self-signed certificate for the DID
        Callable<SslContextFactory.Server> ctxFactoryCall = () -> ServerCertificateUtil.createSelfSignedSecureContextFactory(did);
        List<DockControllerHttpServer.ServerConnectorCreateInfo> serverConnectorCreateInfos = List.of(
                new DockControllerHttpServer.ServerConnectorCreateInfo("non-tls", 8080, null),
                new DockControllerHttpServer.ServerConnectorCreateInfo("tls", null, ctxFactoryCall));
        return new DockControllerHttpServer.ServerCreateInfo(false, serverConnectorCreateInfos);
    }

    @Override
    public int getMaxConnectTimeSecs() {
        // The client is given up to 120 seconds to connect.
        return 120;
    }

    @Override
    public void connectionFailed() {
        LOG.info("connectionFailed");
    }

    @Override
    public void statusReceived() {
        LOG.info("statusReceived");
    }

    @Override
    public void commandsReceived(FeedEventAdto event) {
        // Commands are only logged; none is executed or completed here.
        LOG.info("commandsReceived %s", event);
    }

    @Override
    public void commandComplete(int id, boolean success) {
        LOG.info("commandComplete %s %s", id, success);
    }

    @Override
    public String getAgentId() {
        return "my-agent-id";
    }

    @Override
    public IntelligentChargerBase getDockController() {
        return dockController;
    }

    @Override
    public void setBasSupported(boolean bas) {
        LOG.info("setBasSupported %s", bas);
    }

    @Override
    public void connected() {
        LOG.info("connected");
    }

    @Override
    public void disconnected() {
        LOG.info("disconnected");
    }

    @Override
    public boolean isBasSupported() {
        // Consistent with getBasClient returning null: callers see BAS as unsupported and get no
        // BAS client.
        return false;
    }

    @Override
    public boolean shouldClientLogConnectionErrors() {
        return true;
    }

    @Override
    public ExternalAgentPollingClient getBasClient() {
        return null;
    }

    @Override
    public DeviceManager getDeviceManager() {
        // Any code path that needs a device manager fails with this exception under this logic.
        throw new UnsupportedOperationException("getDeviceManager not implemented for local agent logic");
    }

    @Override
    public BasStatusListener getBasStatusListener() {
        throw new UnsupportedOperationException("getBasStatusListener not implemented for local agent logic");
    }

    @Override
    public void updateClientCertificateInStatus() {
        LOG.info("updateClientCertificateInStatus called, but not implemented for local agent logic");
    }

    @Override
    public void resetAllClients() {
        LOG.info("resetAllClients not implemented for local agent logic");
    }
}
