/*
 * Links a dock controller to a remote agent API: it takes device, battery, RFID, upgrade, command
 * and BAS events, records them in a status manager and posts the queued status through a polling
 * client, one post at a time. The constructors build the HTTP client provider, the main polling
 * client and the command processor, while initBasClient adds a second provider and client for the
 * BAS API. connected() rebuilds and resends the full status, starts a periodic time sync and
 * either leaves BAS mode or enables the RFID reader; disconnected() stops the sync and may disable
 * the reader. The updateInProgress flag is shared by sendStatusUpdate, statusReceived, connected
 * and checkStatusSentListeners, and it gates both new posts and the release of waiting callbacks.
 * RFID tag scans go to the BAS logic or to the main client, depending on basActive.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.agentComms.AgentCommsManager;
import com.albenex.pss.discovery.bas.BasStatusListener;
import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceController;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.DevicesListener;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.device.PssDeviceMode;
import com.albenex.pss.discovery.discovery.Discovery;
import com.albenex.pss.discovery.external_agent.dto.CertificatesAdto;
import com.albenex.pss.discovery.external_agent.dto.ErrorAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentSecurityAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.external_agent.dto.KeyAdto;
import com.albenex.pss.discovery.external_agent.dto.TestConnectionResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.discovery.external_agent.dto.X509CertificateAdto;
import com.albenex.pss.discovery.external_agent.rfid.AbstractRfidReaderController;
import com.albenex.pss.discovery.external_agent.rfid.RfidReaderControllerListener;
import com.albenex.pss.discovery.external_agent.rfid.UsbDeviceServer;
import com.albenex.pss.discovery.external_agent.security.DockControllerClientCertificate;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.util.ObjectUtil;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.adto.RfidState;
import com.albenex.pss.manager.rfid.device.RfidReaderController;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;

public class ExternalAgentLogicImpl implements ExternalAgentLogic, DevicesListener, RfidReaderControllerListener,
        BasStatusListener {

    private static final Log LOG = Log.makeLog();

    /**
     * Delay in seconds between the end of one clock and time zone sync and the start of the next,
     * scheduled in connected().
     */
    private static final long TIME_SYNC_INTERVAL = 120L;
    private static final boolean SPEED_TEST = false;

    private final String agentId;
    private final AgentConfiguration configuration;
    private final String rootVmaPem;
    private final KeyStore clientCertificate;

    private final HttpClient httpClient;
    private final ExternalAgentStatusManager statusManager;
    private final HttpClientWithDynamicTrustAnchorsProviderImpl httpClientProvider;
    private HttpClientWithDynamicTrustAnchorsProviderImpl basHttpClientProvider;

    protected ExternalAgentPollingClient client;
    protected ExternalAgentPollingClient basClient; // for sending updates to bas api

    protected ExternalAgentCommandProcessor commandProcessor;
    /**
     * True while a posted status waits for its acknowledgement; sendStatusUpdate sets it, and
     * statusReceived or connected clears it, so no second post starts while one is pending.
     */
    private boolean updateInProgress = false;

    private Discovery discoveryRequester;
    private final IntelligentChargerBaseImpl dockController;
    private final DeviceManager deviceManager;
    private final ScheduledExecutorService executor;

    /**
     * Keys already fetched, by fingerprint; requestKey adds entries and nothing in this class
     * removes them.
     */
    private final Map<String, KeyAdto> keyCache = new HashMap<>();

    /**
     * Handle of the periodic time sync; it is null while disconnected, so connected() schedules
     * only one task.
     */
    private ScheduledFuture<?> clockSyncTask;

    private final UsbDeviceServer usbDeviceServer;
    /**
     * The active RFID reader; it is read and replaced under this object's lock, except in
     * rfidDeviceTagDiscovered, which does not use it.
     */
    private AbstractRfidReaderController rfidController;
    /**
     * Config handed to each reader as it connects; it starts as a default object until
     * rfidSetConfig replaces it.
     */
    private RfidReaderConfigAdto rfidConfig;

    private final List<AgentListener> listeners = new ArrayList<>();

    /**
     * Callbacks waiting for the pending status post to finish or the connection to drop;
     * checkStatusSentListeners drains them.
     */
    private final List<StatusSentCallback> statusSentListeners = new ArrayList<>();
    
    /**
     * Last result from the trust-anchor verification callback; while it is null,
     * resetStatusManager sends no security entry.
     */
    private HttpClientWithDynamicTrustAnchorsProviderImpl.ServerVerifyResult serverVerifyResult;

    private AgentCommsManager agentCommsManager;
    /**
     * Set by basActivated and basDeactivated; it decides where tag scans go and whether the reader
     * stays on after a disconnect.
     */
    private boolean basActive;
    private boolean basRfidScanningDisabled;
    private boolean basSupported;

    /**
     * Passes null for the status manager, polling client and command processor, so the
     * package-private constructor creates default ones.
     */
    public ExternalAgentLogicImpl(String agentId, AgentConfiguration configuration, String rootVmaPem, KeyStore clientCertificate,
            IntelligentChargerBaseImpl dockController, DeviceManager deviceManager, HttpClient httpClient, ContextHttpClient bulkHttpClient,
            ScheduledExecutorService executor, Watchdog watchdog, boolean agentCommsManagerEnabled) {
        this(
            agentId,
            configuration,
            rootVmaPem,
            clientCertificate,
            dockController,
            deviceManager,
            httpClient,
            bulkHttpClient,
            executor,
            watchdog,
            agentCommsManagerEnabled,
            null,
            null,
            null);
    }

    /**
     * Lets callers inject a status manager, polling client and command processor; each null
     * argument is replaced by a default built here.
     */
    ExternalAgentLogicImpl(String agentId, AgentConfiguration configuration, String rootVmaPem, KeyStore clientCertificate,
            IntelligentChargerBaseImpl dockController, final DeviceManager deviceManager, HttpClient httpClient,
            ContextHttpClient bulkHttpClient, ScheduledExecutorService executor, Watchdog watchdog,
            boolean agentCommsManagerEnabled, ExternalAgentStatusManager statusManager, ExternalAgentPollingClient client,
            ExternalAgentCommandProcessor commandProcessor) {
        this.agentId = agentId;
        this.configuration = configuration;
        this.rootVmaPem = rootVmaPem;
        this.clientCertificate = clientCertificate;
        this.dockController = dockController;
        this.deviceManager = deviceManager;
        this.deviceManager.addListener(this);
        this.httpClient = httpClient;

        // The digest credentials come from getDigestAuth and are null when the API URL is not a
        // valid URI; verification results come back through serverVerificationResultChanged.
        httpClientProvider = new HttpClientWithDynamicTrustAnchorsProviderImpl(
                httpClient,
                bulkHttpClient,
                getDigestAuth(configuration),
                executor,
                clientCertificate,
                this::serverVerificationResultChanged);
        this.statusManager = statusManager != null ? statusManager : new ExternalAgentStatusManager(this);

        // The default main client gets a null name and true as its flag, whereas initBasClient
        // passes an "rta" name and false.
        this.client = client != null
                ? client
                : new ExternalAgentPollingClient(
                this,
                httpClientProvider,
                executor,
                watchdog,
                null,
                configuration.getApiUrl(),
                true,
                configuration.getApiAgentFeedStrategy(),
                rootVmaPem);

        // The processor receives this.client, so it talks to the injected client when one is
        // given.
        this.commandProcessor = commandProcessor != null
                ? commandProcessor
                : new ExternalAgentCommandProcessor(this, executor, dockController, deviceManager, this.client);

        this.executor = executor;

        rfidConfig = new RfidReaderConfigAdto();
        usbDeviceServer = new UsbDeviceServer(executor, this);

        // The comms manager exists only when enabled, which is why stop() checks it for null.
        if (agentCommsManagerEnabled) {
            agentCommsManager = new AgentCommsManager(this, bulkHttpClient, executor, configuration);
        }
    }

    /**
     * A malformed API URL logs an error and yields null rather than throwing.
     */
    private static DigestAuthentication getDigestAuth(AgentConfiguration configuration) {
        try {
            return new DigestAuthentication(new URI(configuration.getApiUrl()), AgentConfiguration.API_REALM, configuration.getApiKey(), configuration.getApiSecret());
        } catch (URISyntaxException e) {
            LOG.error(e, "Error creating digest authentication");
            return null;
        }
    }

    /**
     * Must run before basLogin and resetAllClients, which use basClient and basHttpClientProvider.
     * The name is "rta", or "rta-" plus the suffix, so suffix "2" gives "rta-2". No bulk client is
     * passed for the BAS provider.
     */
    public void initBasClient(HttpClient httpClient, DigestAuthentication digestAuthentication, Watchdog watchdog, String suffix) {
        // http client used to talk to bas api
        basHttpClientProvider = new HttpClientWithDynamicTrustAnchorsProviderImpl(
                httpClient,
                null,
                digestAuthentication,
                executor,
                clientCertificate,
                this::serverVerificationResultChanged);
        basClient = new ExternalAgentPollingClient(
                this,
                basHttpClientProvider,
                executor,
                watchdog,
                "rta" + (suffix != null ? "-" + suffix : ""),
                configuration.getApiUrl(),
                false,
                configuration.getApiAgentFeedStrategy(),
                rootVmaPem);
    }

    /**
     * Stops the comms manager if one was created, then shuts down the USB device server.
     */
    public void stop() {
        if (agentCommsManager != null) {
            agentCommsManager.stop();
        }
        usbDeviceServer.shutdown();
    }

    public KeyAdto getBasestationKey() {
        return configuration.getBasestationKey();
    }

    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public IntelligentChargerBase getDockController() {
        return dockController;
    }

    /**
     * Chains two async steps: it lists the device's files and then reads its metadata, and only
     * inside the second callback does it record CONNECTED with the files, metadata and current
     * battery status before trying a send.
     */
    private void getInitialDeviceState(DeviceController controller, boolean rescan) {
        controller.listFiles(rescan, files -> {
            controller.readMetadata(metadata -> {
                statusManager.updateDeviceStatus(
                        controller.getDevice(),
                        ExternalAgentDeviceStatus.CONNECTED,
                        null,
                        metadata,
                        files,
                        null,
                        controller.getBatteryStatus());
                sendStatusUpdate();
            });
        });
    }

    /**
     * Rebuilds the full status after a connection. It clears the manager, then adds dock status
     * with upgrade, security and certificates, then PSS and dcAgentComms devices, and sends once.
     * Devices with controllers are added later by their own async callbacks, and each of those
     * triggers a further send.
     */
    private void resetStatusManager() {

        statusManager.reset();

        CertificatesAdto certificatesAdto = getCertificatesAdto(dockController);

        statusManager.updateDockStatus(
                dockController,
                commandProcessor.getConnectedUpgradeStatus(),
                serverVerifyResult == null
                    ? null
                    : new ExternalAgentSecurityAdto(
                        serverVerifyResult.success(),
                        serverVerifyResult.error()),
                certificatesAdto);

        for (DeviceController controller : deviceManager.getConnectedDevices()) {
            getInitialDeviceState(controller, false);
        }
        for (PssDevice device : deviceManager.getPssDevices()) {
            statusManager.updateDeviceStatus(new Device(device), ExternalAgentDeviceStatus.CONNECTED, null);
        }
        for (Device device : deviceManager.getDcAgentCommsDevices()) {
            statusManager.updateDeviceStatus(device, ExternalAgentDeviceStatus.CONNECTED, null);
        }
        sendStatusUpdate();
    }

    /**
     * Returns the VMA root thumbprint and the client certificate details - thumbprint and PEM encoded certificate.
     * @param dockController the dock controller instance.
     * @return the certificates adto (null if neither a VMA root nor a client certificate is available).
     */
    private CertificatesAdto getCertificatesAdto(IntelligentChargerBaseImpl dockController) {

        // A null dock controller, or one with neither a VMA CA nor a client certificate, yields
        // null.
        if (dockController != null) {

            final DockControllerConfiguration config = dockController.getConfig();

            String vmaRootThumbprint = getVmaRootThumbprint(config);

            String clientCertificateThumbprint = getClientCertificateThumbprint(dockController.getDockControllerClientCertificate());

            // For example, with only a VMA CA configured, vmaRoot is filled and client stays null.
            if (vmaRootThumbprint != null || clientCertificateThumbprint != null) {
                CertificatesAdto certificatesAdto = new CertificatesAdto();

                if (vmaRootThumbprint != null) {
                    certificatesAdto.vmaRoot = new X509CertificateAdto();
                    certificatesAdto.vmaRoot.thumbprint = vmaRootThumbprint;
                }

                if (clientCertificateThumbprint != null) {
                    certificatesAdto.client = new X509CertificateAdto();
                    // The PEM list can still be null when the certificate has a thumbprint but no
                    // PEM text.
                    certificatesAdto.client.certificates =
                            getPemEncodedClientCertificate(dockController.getDockControllerClientCertificate());
                    certificatesAdto.client.thumbprint = clientCertificateThumbprint;

                }


                return certificatesAdto;
            }
        }

        return null;
    }

    private List<String> getPemEncodedClientCertificate(DockControllerClientCertificate dockControllerClientCertificate) {
        if (dockControllerClientCertificate != null && dockControllerClientCertificate.pemEncoded() != null) {
            return List.of(dockControllerClientCertificate.pemEncoded());
        } else {
            return null;
        }
    }

    private String getClientCertificateThumbprint(DockControllerClientCertificate dockControllerClientCertificate) {
        if (dockControllerClientCertificate != null) {
            return dockControllerClientCertificate.thumbprint();
        }
        return null;
    }

    private String getVmaRootThumbprint(DockControllerConfiguration config) {
        if (config != null) {
            final String pemEncodedVmaCa = config.getPemEncodedVmaCa();
            if (pemEncodedVmaCa != null) {
                // The thumbprint is computed from the decoded bytes of the configured CA PEM on
                // every call; nothing is cached.
                byte[] vmaRootBytes = CertificateUtil.decodePem(pemEncodedVmaCa);
                return CertificateUtil.createThumbprint(vmaRootBytes);
            }
        }
        return null;
    }

    @Override
    public void deviceConnected(Device device) {
        // Registering dcAgentComms devices with the device manager lets resetStatusManager resend
        // them after a reconnect.
        if (device.getType() == Device.DeviceType.dcAgentComms) {
            deviceManager.addDcAgentCommsDevice(device);
        }

        // Devices without their own device manager are reported at once; the others are looked up
        // by DID and go through the async listing, with a forced rescan.
        if (!device.hasDeviceManager()) {
            statusManager.updateDeviceStatus(device, ExternalAgentDeviceStatus.CONNECTED, null);
            sendStatusUpdate();
        } else {
            getInitialDeviceState(deviceManager.getDeviceByDid(device.getDid()), true);
        }
    }

    @Override
    public void chargeStatusUpdated(Device device, BatteryStatus status) {
        // Only the battery status is passed; every other status argument is null.
        statusManager.updateDeviceStatus(
                device,
                null,
                null,
                null,
                null,
                null,
                status);
        sendStatusUpdate();
    }

    @Override
    public void deviceDisconnected(Device device, ExternalAgentDeviceStatusChangeReason reason) {
        // remove from devicemanager
        if (device.getType() == Device.DeviceType.dcAgentComms) {
            // Removal happens before the PSS check below, so the dock controller is told when no
            // PSS devices remain, whatever kind of device left.
            deviceManager.removeDcAgentCommsDevice(device);
        }

        if (dockController != null && deviceManager.noPssDevices()) {
            dockController.lastPssDeviceDisconnected();
        }

        statusManager.updateDeviceStatus(device, ExternalAgentDeviceStatus.DISCONNECTED, reason);
        sendStatusUpdate();
    }

    @Override
    public void discoveryResponseUpdated(Device device) {
        // Only PSS devices in legacy mode notify the dock controller; every device still gets a
        // status update.
        if (dockController != null && device.getType() == Device.DeviceType.pss && device.getPssDevice().getMode() == PssDeviceMode.legacy) {
            dockController.legacyDeviceDetected();
        }

        statusManager.updateDeviceStatus(device, null, null);
        sendStatusUpdate();
    }

    public void filesDeleted(DeviceController device, List<String> deletedFiles) {
        // The deleted file names go in the sixth argument, where getInitialDeviceState passes
        // null.
        statusManager.updateDeviceStatus(device.getDevice(), null, null, null, null, deletedFiles, null);
        sendStatusUpdate();
    }

    public void upgradeStatusUpdated(UpgradeStatusAdto upgradeStatus) {
        // Only the upgrade status is given; the security and certificate arguments are null.
        statusManager.updateDockStatus(dockController, upgradeStatus, null, null);
        sendStatusUpdate();
    }

    /**
     * Each commandComplete overload records the result and then tries to post it straight away.
     */
    public void commandComplete(int id, boolean success, ErrorAdto error) {
        statusManager.commandComplete(id, success, error);
        sendStatusUpdate();
    }

    @Override
    public void commandComplete(int id, boolean success) {
        commandComplete(id, success, null);
    }

    public void commandComplete(
            int id,
            boolean success,
            ErrorAdto error,
            TestConnectionResponseAdto testConnectionResult) {
        statusManager.commandComplete(id, success, error, testConnectionResult);
        sendStatusUpdate();
    }

    public void testConnection() {
    }

    public void login() {
        // The main client logs in with false, whereas basLogin passes true to the BAS client.
        client.fetchConnectionInfoAndLogin(false);
    }

    public void basLogin() {
        basClient.fetchConnectionInfoAndLogin(true);
    }

    public void startRfid() {
        usbDeviceServer.start();
    }

    /**
     * Posts only when no post is pending, the client is connected and updates are queued. If
     * collecting the updates throws, the error is logged and postStatus receives null. The flag
     * then stays set until statusReceived or connected clears it.
     */
    public void sendStatusUpdate() {
        if (!updateInProgress && client.isConnected() && statusManager.updatesQueued()) {
            updateInProgress = true;
            ExternalAgentStatusAdto updates = null;
            try {
                updates = statusManager.getAvailableUpdates();
            } catch (Throwable t) {
                LOG.error(t, "Error getting available updates");
            }
            client.postStatus(updates);
        }
    }

    // updates the client certificate details in the status update
    @Override
    public void updateClientCertificateInStatus() {
        // Only the certificates are refreshed and nothing is sent here; the change goes out with
        // the next sendStatusUpdate.
        statusManager.updateDockStatus(dockController, null, null, getCertificatesAdto(dockController));
    }

    /**
     * Logs a warning and skips the fetch while the client is not connected.
     */
    public void updateConnectionInfo() {
        if (!client.isConnected()) {
            LOG.warn("Client is not connected, skipping connection info update");
            return;
        }

        client.fetchConnectionInfo(false);
    }

    /**
     * Called once, either when the pending post is acknowledged or when the connection fails or
     * drops.
     */
    public interface StatusSentCallback {
        void onStatusSentOrConnectionLost();
    }

    /**
     * Queues the callback and runs it at once if no post is pending or the client is not
     * connected.
     */
    public void waitForStatusSent(StatusSentCallback callback) {
        statusSentListeners.add(callback);

        checkStatusSentListeners();
    }

    /**
     * Returns early only while connected with a post pending; otherwise it runs every waiting
     * callback in queue order, removing each one before calling it so that it runs once.
     */
    private void checkStatusSentListeners() {
        if (client.isConnected() && updateInProgress) {
            return;
        }

        while (!statusSentListeners.isEmpty()) {
            statusSentListeners.remove(0).onStatusSentOrConnectionLost();
        }
    }

    public void addListener(AgentListener listener) {
        listeners.add(listener);
    }

    /**
     * The fire methods iterate the listener list directly and in the order the listeners were
     * added.
     */
    private void fireConnected() {
        for (AgentListener listener : listeners) {
            listener.agentConnected();
        }
    }

    private void fireConnectionFailed() {
        for (AgentListener listener : listeners) {
            listener.agentConnectionFailed();
        }
    }

    private void fireDisconnected() {
        for (AgentListener listener : listeners) {
            listener.agentDisconnected();
        }
    }

    /**
     * Clearing updateInProgress keeps a post left over from before the reconnect from blocking the
     * full resend. The sync starts with no delay and then repeats TIME_SYNC_INTERVAL seconds after
     * each run ends. With BAS active, the dock is told to leave BAS mode; otherwise the RFID
     * reader is enabled.
     */
    @Override
    public void connected() {
        client.getCommands();
        updateInProgress = false;
        resetStatusManager();

        if (clockSyncTask == null) {
            clockSyncTask = executor.scheduleWithFixedDelay(() -> {
                client.syncTime();
                client.getTimeZone();
            }, 0, TIME_SYNC_INTERVAL, TimeUnit.SECONDS);
        }

        if (dockController.isBasActive()) {
            dockController.disableBasMode();
        } else {
            enableRfid();
        }

        fireConnected();
    }

    /**
     * When the client no longer reports connected, this check releases every waiting callback
     * before listeners hear of the failure.
     */
    @Override
    public void connectionFailed() {
        checkStatusSentListeners();

        fireConnectionFailed();
    }

    /**
     * cancel(true) may interrupt a sync that is running; resetting the field to null lets the next
     * connect schedule a new one. The reader stays enabled while BAS is active.
     */
    @Override
    public void disconnected() {
        if (clockSyncTask != null) {
            clockSyncTask.cancel(true);
            clockSyncTask = null;
        }

        synchronized (this) {
            if (rfidController != null && !basActive) {
                LOG.info("Disabling rfid reader");
                rfidController.enableDevice(false);
            }
        }

        checkStatusSentListeners();

        fireDisconnected();
    }

    /**
     * The acknowledgement clears the flag, and a queued batch is sent at once, which sets it
     * again. Waiting callbacks are then released only if no new post started.
     */
    @Override
    public void statusReceived() {
        updateInProgress = false;
        if (statusManager.updatesQueued()) {
            sendStatusUpdate();
        }
        checkStatusSentListeners();
    }

    /**
     * Only the agentCommands part of the feed event goes to the command processor.
     */
    @Override
    public void commandsReceived(FeedEventAdto event) {
        commandProcessor.commandsReceived(event.agentCommands);
    }

    public Discovery getDiscoveryRequester() {
        return discoveryRequester;
    }

    @Override
    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    @Override
    public BasStatusListener getBasStatusListener() {
        return this;
    }

    /**
     * A cache hit calls back synchronously. A miss fetches through the main client and caches the
     * key before calling back, so two misses for the same fingerprint both fetch and the later key
     * overwrites the earlier one.
     */
    public void requestKey(String fingerprint, ExternalAgentPollingClient.RequestKeyCallback callback, String did) {
        KeyAdto key = keyCache.get(fingerprint);
        if (key == null) {
            client.requestKey(fingerprint, retrievedKey -> {
                keyCache.put(fingerprint, retrievedKey);

                callback.onKeyRetrieved(retrievedKey);
            }, did);
        } else {
            callback.onKeyRetrieved(key);
        }
    }

    /**
     * Default keys bypass keyCache and are fetched on every call.
     */
    public void requestDefaultKey(ExternalAgentPollingClient.RequestKeyCallback callback, String did) {
        client.requestDefaultKey(callback, did);
    }

    public void createFieldTrip(String did, ExternalAgentPollingClient.CreateFieldTripCallback callback) {
        client.createFieldTrip(did, callback);
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * FAIL calls failure, REMOVED and RETURNED call awaitTag, SUCCESS calls success, and other
     * states do nothing. It returns true in every case, even with no reader connected.
     */
    public synchronized boolean rfidCommand(RfidState state) {
        LOG.info("received RFID command " + state.toString());
        if (rfidController != null) {
            switch (state) {
                case FAIL:
                    rfidController.failure();
                    break;
                case REMOVED:
                case RETURNED:
                    rfidController.awaitTag();
                    break;
                case SUCCESS:
                    rfidController.success();
                    break;
                default:
                    break;
            }

        }
        return true;
    }

    /**
     * An invalid config returns false and leaves the current config unchanged. A valid one has its
     * masks sanitized in place on the caller's object, then is stored and pushed to any connected
     * reader.
     */
    public synchronized boolean rfidSetConfig(RfidReaderConfigAdto rfidConfig, boolean writeToFile) {
        if (!RfidReaderController.validateConfig(rfidConfig)) {
            LOG.warn("RFID settings are incorrect. check mode/key");
            return false;
        }

        // removes tag types not supported by the dock controller from the masks
        rfidConfig.lowFrequencyMask = RfidReaderController.sanitizeTagTypeMaskForDc(rfidConfig.lowFrequencyMask);
        rfidConfig.highFrequencyMask = RfidReaderController.sanitizeTagTypeMaskForDc(rfidConfig.highFrequencyMask);

        this.rfidConfig = rfidConfig;
        if (rfidController != null) {
            rfidController.setConfig(this.rfidConfig);
        }

        // A config that could not be saved is still in use, but is reported as failed.
        if (writeToFile && dockController != null) {
            return dockController.writeRfidConfiguration(rfidConfig);
        }

        return true;
    }

    /**
     * A new reader replaces and disables the old one. It is enabled only if the main client is
     * logged in or BAS is active, and then receives the current config.
     */
    @Override
    public synchronized void rfidDeviceConnected(AbstractRfidReaderController controller) {
        if (rfidController != null) {
            LOG.warn("Second RFID controller connected, disabling first controller.");
            rfidController.enableDevice(false);
        }
        rfidController = controller;
        rfidController.enableDevice(client.isLoggedIn() || basActive);
        rfidController.setConfig(rfidConfig);
    }

    /**
     * While BAS is active, a scan is rejected through notifyFailed if BAS scanning is disabled and
     * otherwise goes to the BAS logic. Without BAS, it goes to the main client and the initiator
     * is not notified here.
     */
    @Override
    public void rfidDeviceTagDiscovered(String input, TouchAssignInitiator touchAssignInitiator) {
        if (basActive) {
            if (basRfidScanningDisabled) {
                touchAssignInitiator.notifyFailed();
            } else {
                dockController.getBasLogic().touchAssignScan(input, touchAssignInitiator);
            }
        } else {
            client.touchAssignScan(input);
        }
    }

    /**
     * Only the current reader is cleared, so a late disconnect from a reader that was already
     * replaced leaves the new one in place.
     */
    @Override
    public synchronized void rfidDeviceDisconnected(AbstractRfidReaderController controller) {
        if (controller == rfidController) {
            rfidController = null;
        } else {
            LOG.warn("Old RFID controller disconnected.");
        }
    }

    public boolean wasLoginAttempted() {
        return client.wasLoginAttempted();
    }

    public Long getDeviceConnectedTime(String did) {
        return statusManager.getDeviceConnectedTime(did);
    }

    public ExternalAgentPollingClient getClient() {
        return client;
    }

    @Override
    public ExternalAgentPollingClient getBasClient() {
        return basClient;
    }

    /**
     * Each activation re-enables BAS scanning and turns the reader on.
     */
    @Override
    public void basActivated() {
        basActive = true;
        basRfidScanningDisabled = false;
        enableRfid();
    }

    /**
     * Clears both BAS flags and tries to post any queued status.
     */
    @Override
    public void basDeactivated() {
        basActive = false;
        basRfidScanningDisabled = false;
        sendStatusUpdate(); // notify api
    }

    @Override
    public boolean isBasSupported() {
        return basSupported;
    }

    @Override
    public void setBasSupported(boolean basSupported) {
        this.basSupported = basSupported;
    }

    @Override
    public int getMaxConnectTimeSecs() {
        return dockController.getMaxConnectTimeSecs();
    }

    /**
     * Connection errors are not logged by the clients while BAS is active.
     */
    @Override
    public boolean shouldClientLogConnectionErrors() {
        return !basActive;
    }

    public synchronized void enableRfid() {
        if (rfidController != null) {
            LOG.info("Enabling rfid reader");
            rfidController.enableDevice(true);
        }
    }

    /**
     * Has effect only while BAS is active; basActivated and basDeactivated both reset the flag to
     * false.
     */
    public void setRfidScanningEnabled(boolean enabled) {
        if (basActive) {
            basRfidScanningDisabled = !enabled;
        }
    }

    public void setRestartFlag() {
        commandProcessor.setRestartFlag();
    }

    public boolean isRestarting() {
        return commandProcessor.isRestarting();
    }

    /* Insert new security result into the status manager and trigger
       a status update to the server
     */
    private synchronized void serverVerificationResultChanged(HttpClientWithDynamicTrustAnchorsProviderImpl.ServerVerifyResult newResult) {
        // ObjectUtil.areEqual filters out repeated results, so the same result reported twice
        // changes and sends nothing.
        if (!ObjectUtil.areEqual(serverVerifyResult, newResult)) {
            serverVerifyResult = newResult;
            statusManager.updateDockStatus(
                    dockController,
                    null,
                    new ExternalAgentSecurityAdto(newResult.success(), newResult.error()),
                    null
            );
            sendStatusUpdate();
        }
    }

    /**
     * Hands the new store to the main provider; any exception is logged and not rethrown.
     */
    public void updatedClientCertificate(KeyStore clientCertificateStore) {
        try {
            httpClientProvider.updateClientCertificate(clientCertificateStore);
        } catch (Exception e) {
            LOG.error(e, "Failed to setup HTTP clients with updated client certificate");
        }
    }

    /**
     * Both reloads share one try block, so if the main provider throws, the BAS provider is not
     * reloaded, and the error is logged.
     */
    @Override
    public void resetAllClients() {
        try {
            httpClientProvider.reloadClients(true);
            basHttpClientProvider.reloadClients(true);
        } catch (Exception e) {
            LOG.error(e, "Failed to reset HTTP clients");
        }
    }
}
