/*
 * Runs a charging dock's controller: it reads its identity and encrypted config files, chooses
 * open or configured mode, sets firewall rules, and starts the HTTP server, the agent clients and
 * periodic health checks. init must run first, because later calls use the did, the encryption key
 * and the fields it loads. In configured mode an agent to the vmex API is started and RTA (BAS)
 * mode may be bootstrapped. Otherwise a VMEL health-check poller runs. Agent callbacks, the reset
 * button and scheduled tasks all share the executor and mutable fields such as basState,
 * disableBasTask and settings. Timeouts can switch to RTA mode and back, restart the program or
 * reboot the box.
 */
package com.albenex.pss.discovery;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.BasLogicImpl;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.bas.JavaAgentController;
import com.albenex.pss.discovery.bas.json.MetadataGsonBuilder;
import com.albenex.pss.discovery.bas.sync.BasSyncStorageUtil;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.AgentListener;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.external_agent.DockVmelConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentVmelPollingClient;
import com.albenex.pss.discovery.external_agent.dto.AcsConnectorPolicy;
import com.albenex.pss.discovery.external_agent.dto.DockControllerSettingsAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentType;
import com.albenex.pss.discovery.external_agent.dto.NetworkAuth;
import com.albenex.pss.discovery.external_agent.dto.SecurityOptions;
import com.albenex.pss.discovery.external_agent.firmware.ExternalAgentVmelFirmwareUpgrade;
import com.albenex.pss.discovery.external_agent.security.ConnectionInfo;
import com.albenex.pss.discovery.external_agent.security.DockControllerClientCertificate;
import com.albenex.pss.discovery.network.NetworkManager;
import com.albenex.pss.discovery.ssh.json.WifiSecurity;
import com.albenex.pss.discovery.util.CipherUtil;
import com.albenex.pss.discovery.util.CrNlOutputStream;
import com.albenex.pss.discovery.util.DnsOptions;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.Keygen;
import com.albenex.pss.discovery.util.NetworkUtil;
import com.albenex.pss.discovery.util.ServerCertificateUtil;
import com.albenex.pss.discovery.util.SslContextUtils;
import com.albenex.pss.discovery.util.StaticNetworkOptions;
import com.albenex.pss.discovery.util.ZipEntryOutputStream;
import com.albenex.pss.discovery.util.streams.RandomInputStream;
import com.albenex.pss.discovery.util.streams.XorInputStream;
import com.albenex.pss.discovery.util.streams.XorOutputStream;
import com.albenex.pss.dock.platform.discovery.Button;
import com.albenex.pss.dock.platform.discovery.ButtonController;
import com.albenex.pss.dock.platform.discovery.ButtonListener;
import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.leds.LedController;
import com.albenex.pss.dock.platform.discovery.platform.Pssifd;
import com.albenex.pss.dock.platform.discovery.platform.Systemd;
import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;
import com.albenex.pss.dock.platform.discovery.util.FileUtil;
import com.albenex.pss.dock.platform.discovery.util.IoUtil;
import com.albenex.pss.dock.platform.discovery.util.OsUtil;
import com.albenex.pss.dock.platform.discovery.util.ProcessCommand;
import com.albenex.pss.dock.platform.discovery.util.ProcessUtils;
import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipOutputStream;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;

import static com.albenex.pss.dock.platform.discovery.util.FileSystemUtil.*;

/**
 * Acts as the agent listener and button listener for the whole controller. It also supplies
 * identity, config and file encryption to the HTTP server, agent and BAS logic that receive this
 * instance.
 */
public class IntelligentChargerBaseImpl implements IntelligentChargerBase, AgentListener, ButtonListener {
	private static final Log LOG = Log.makeLog();

	public static final int MAX_SUPPORTED_DEVICES = 100;

	// Time the reset button must be held to trigger a factory reset
	private static final long FACTORY_RESET_BUTTON_HOLD_SECS = 5;
	/**
	 * Period of the checkIpv4 task, which keeps the IPv4 LED in step with eth0; the first run is
	 * immediate.
	 */
	private static final long POLL_IPV4_RATE_SECS = 2;

	/**
	 * Period and initial delay of the checkStorage write test, which reboots the box when the
	 * write fails.
	 */
	private static final long POLL_STORAGE_RATE_MINS = 15;

	/**
	 * systemd unit for 802.1X on eth0. writeWpaSupplicantConfig enables or disables it,
	 * deleteConfiguration disables it, and checkUpgradeIncomplete re-enables it when its config
	 * file exists.
	 */
	private static final String WPA_SUPPLICANT_SERVICE_NAME = "wpa_supplicant-wired@eth0.service";

	/**
	 * Run by upgradeFirmware for the dock_controller upgrade scheme, with no arguments.
	 */
	private static final String DC_FIRMWARE_UPGRADE_INIT_CMD = "/sbin/upgrade-init.sh";
	/**
	 * Run by upgradeFirmware for the dock_platform scheme as "--apply <dir>".
	 */
	private static final String DP_FIRMWARE_UPGRADE_INIT_CMD = "/usr/bin/pss-cfg-sysupdate.sh";

	/**
	 * Interface that the firewall rules and the IPv4 check are tied to.
	 */
	private static final String DEFAULT_NETWORK_INTERFACE = "eth0";

	/**
	 * Allow up to 22MB of logs to be uploaded.
	 */
	private static final long MAX_LOG_UPLOAD_SIZE = 22 * 1024 * 1024;

	// Prefix added to the hardware revision
	private static final String HARDWARE_PREFIX = "icb_";

	// entropy used for key generation and legacy file encryption
	private static final String ENTROPY = "<ENTROPY_PLACEHOLDER>";

	/**
	 * Connector name that createConnectorPurposes uses as a map key; it must match the name passed
	 * in createPlainServerConnector so startHttpServer can look up purposes.
	 */
	private static final String SERVER_CONNECTOR_PLAIN_NAME = "plaintext";
	/**
	 * Connector name for the TLS connector; it only exists when the ACS policy needs HTTPS.
	 */
	private static final String SERVER_CONNECTOR_SECURE_NAME = "secure";

	// proxy server port used to forward incoming devagent http requests
	// as outgoing vmex http requests
	public static final int DEVAGENT_HTTP_PROXY_PORT = 8081;

	/**
	 * Created in init before the configured-mode setup, because the agent and HTTP server are
	 * given this instance.
	 */
	private DeviceManager deviceManager;
	/**
	 * Only set in vmex configured mode by startAgent; null in open mode and VMEL mode, so callers
	 * such as sendBasStatus check it first.
	 */
	private ExternalAgentLogicImpl agent;
	/**
	 * Only set in VMEL configured mode, where it polls the health endpoint every 5 seconds.
	 */
	private ExternalAgentVmelPollingClient healthCheckAgent;
	private ExternalAgentVmelFirmwareUpgrade vmelFirmwareUpgrade;

	/**
	 * Device id read from disk in init; retrieveDid throws if it is empty. It feeds the agent id,
	 * the Apache Via host and the TLS certificate name.
	 */
	private String did;
	/**
	 * Used as the short id in open mode and mixed into the legacy XOR keystream seed.
	 */
	private final String serialNumber;
	private String macAddress;
	private String arch;
	private String cpu;
	/**
	 * Stored with HARDWARE_PREFIX in front; getUpgradeHwRev and getMaxUpload_bps strip it back
	 * off.
	 */
	private String hardwareRevision;
	private String version;
	private String imgUuid;
	/**
	 * May be null when the version data lists none; getUpgradeExtraHwRevs maps null to an empty
	 * list.
	 */
	private List<String> upgradeExtraHwRevs;
	/**
	 * Null means open mode: isConfigured and every mode check rely on this field being set only
	 * after validation.
	 */
	private DockControllerConfiguration configuration;
	/**
	 * Validated "api" RTA credentials; doRtaBootstrap clears it when a bootstrap config is used
	 * instead.
	 */
	private DockControllerBasConfiguration basConfiguration;
	/**
	 * Validated "bootstrap" RTA credentials; waitforBasClientLogin drops it once it no longer
	 * validates.
	 */
	private DockControllerBasConfiguration basBootstrapConfig;

	private final ScheduledExecutorService executor;
	/**
	 * Digest-authenticated client for the main API in vmex mode, or a client with no auth in VMEL
	 * mode; it is passed to the agent and to VMEL upgrades.
	 */
	private HttpClient httpClient;
	/**
	 * Client for bulk traffic that presents the client certificate, if one was read, and goes
	 * through the local devagent proxy.
	 */
	private ContextHttpClient bulkHttpClient;
	/**
	 * Separate client with RTA credentials; startBasHttpClient creates it at most once per
	 * process.
	 */
	private HttpClient basHttpClient;
	private DockControllerHttpServer httpServer;
	// Maps each connector purpose to the actual server connector
	private Map<ConnectorPurpose, DockControllerHttpServer.ServerConnectorDescriptor> httpServerConnectorDescriptors;

	private final Gson gson = MetadataGsonBuilder.createSimpleGson();

	private final Watchdog watchdog;
	private final LedController ledController;
	private Thread buttonControllerThread;
	private ButtonController buttonController;
	/**
	 * Pending factory-reset task while the reset button is held; buttonReleased cancels it and
	 * sets it to null.
	 */
	private ScheduledFuture<?> resetTaskFuture;

	private BasLogic basLogic;
	/**
	 * Last RTA state sent to the server; updateBasState keeps AuthFailed unless the update is
	 * forced.
	 */
	private DockControllerBasState basState;

	/**
	 * DC settings read at init, or defaults when no file exists. They stay null if reading fails,
	 * which getAcsConnectorPolicy treats as HTTP_ONLY.
	 */
	private DockControllerSettingsAdto settings;

	/**
	 * Non-null from the time disableBasMode schedules RTA deactivation until clearDisableBasTask
	 * cancels or clears it.
	 */
	private ScheduledFuture<?> disableBasTask;
	/**
	 * Task that turns RFID scanning off 30 seconds before deactivation. The reference is kept
	 * after it fires, so clearDisableBasTask can turn scanning back on.
	 */
	private ScheduledFuture<?> disableRfidScanTask;

	private RfidReaderConfigAdto rfidConfig;
	/**
	 * Connection info set by the agent side through setConnectionInfo and only held here for
	 * getConnectionInfo.
	 */
	private ConnectionInfo fetchedConnectionInfo;

	/**
	 * Client certificate with its thumbprint and PEM. It is read in init before the HTTP clients
	 * and agent start, so they can be given its keystore.
	 */
	private DockControllerClientCertificate dockControllerClientCertificate;

	/**
	 * Key derived from ENTROPY by initEncryptionKey; every keygen-mode read and write uses it.
	 */
	private String encryptionKey;

	private static final boolean RTA_SUPPORTED	= true;

	public static boolean supportsRta() {
		return RTA_SUPPORTED;
	}

	/**
	 * True while an RTA deactivation is scheduled but has not yet run or been cancelled.
	 */
	public boolean isWaitingForRunningRtaToStop() {
		return disableBasTask != null;
	}

	public Future<?> getDisableBasTask() {
		return disableBasTask;
	}

	public enum ConnectorPurpose {
		MANAGEMENT, ACS_SECURE, ACS_PLAIN
	}

	/**
	 * Adapter that lets BasLogicImpl reach this controller. A config jar change sets the agent's
	 * restart flag before restart, so the agent knows the shutdown is intended.
	 */
	private class RtaJavaAgentController implements JavaAgentController {
		@Override
		public void notifyReady() {
			LOG.info("RTA is ready");
		}

		@Override
		public void restartService() {
			LOG.info("RTA config jar update requires service restart");
			agent.setRestartFlag();
			restart();
		}

		@Override
		public Long deviceConnectedTime(String did) {
			return agent.getDeviceConnectedTime(did);
		}

		@Override
		public String getDockControllerId() {
			return did;
		}

		@Override
		public AgentConfiguration agentConfiguration() {
			// Builds a fresh AgentConfiguration from the main agent settings, so the RTA side
			// cannot change the stored configuration object.
			return new AgentConfiguration(
					configuration.getAgentConfiguration().getApiHost(),
					configuration.getAgentConfiguration().getApiPort(),
					configuration.getAgentConfiguration().getApiSsl(),
					configuration.getAgentConfiguration().getApiKey(),
					configuration.getAgentConfiguration().getApiSecret(),
					configuration.getAgentConfiguration().getBasestationKey(),
					configuration.getAgentConfiguration().getApiAgentFeedStrategy());
		}
	}

	/**
	 * Only stores its collaborators; nothing reads disk or starts threads until init runs.
	 */
	IntelligentChargerBaseImpl(String serial, ScheduledExecutorService executor, Watchdog watchdog, LedController ledController) {
		this.executor = executor;
		this.watchdog = watchdog;
		this.ledController = ledController;
		this.serialNumber = serial;
	}

	/**
	 * The order matters: the did and encryption key must exist before any encrypted file is read
	 * or the Apache config is generated. The settings and certificate must be loaded before the
	 * HTTP server and clients start. A missing did throws an Error and stops init.
	 */
	void init() throws Throwable {
		initialiseHardware();
		retrieveDid();
		retrieveMacAddress();
		arch = FileUtil.readFile(PSS_ARCH_FILE);
		cpu = FileUtil.readFile(PSS_CPU_FILE);
		// With a hardware file reading "e082x", for example, this stores "icb_e082x".
		hardwareRevision = HARDWARE_PREFIX + FileUtil.readFile(PSS_HARDWARE_FILE);
		version = Version.getVersion();
		imgUuid = Version.getImgUuid();
		upgradeExtraHwRevs = Version.getUpgradeExtraHwRevs();
		initEncryptionKey();
		readConfiguration();
		readSettings();
		readRfidConfig();
		readBasBootstrapConfiguration();
		readBasConfiguration();
		readClientCertificate();
		deviceManager = new DeviceManager(executor);
		LOG.info("Version: " + version);
		if (imgUuid != null) {
			LOG.info("Firmware image UUID: " + imgUuid);
		}
		if (upgradeExtraHwRevs != null) {
			LOG.info("Upgrade extra HW revs: " + StringUtil.cList(upgradeExtraHwRevs));
		}
		// The configuration field is non-null only if readConfiguration found a file that passed
		// validation.
		LOG.info("Running in " + (isConfigured() ? "configured" : "open") + " mode");

		if (isConfigured()) {
			// The upgrade checks run before the configured-mode services start, so Apache,
			// networkd and wpa_supplicant match the stored configuration first.
			checkUpgradeIncomplete();
			applySecurityOptions();
			initialiseConfiguredMode();
		}
		else {
			// Open mode reports Disabled only when the state changes; no agent exists yet, so
			// sendBasStatus sends nothing.
			updateBasState(DockControllerBasState.Disabled, false);
			setUnconfiguredIcbNftFirewall();
			ledController.setUnconfigured(true);
		}

		executor.scheduleAtFixedRate(checkIpv4, 0, POLL_IPV4_RATE_SECS, TimeUnit.SECONDS);
		executor.scheduleAtFixedRate(checkStorage, POLL_STORAGE_RATE_MINS, POLL_STORAGE_RATE_MINS, TimeUnit.MINUTES);
		// The server starts in both modes; its connectors depend on the ACS policy from the
		// settings that readSettings loaded.
		List<DockControllerHttpServer.ServerConnectorDescriptor> connectors = startHttpServer();
		configureFirewallForHttpConnectors(connectors, isConfigured());
		try {
			// Marks on disk that the HTTP server start has been attempted. An existing file from
			// an earlier run is kept as it is.
			Files.createFile(HTTP_SERVER_READY_FILE);
		}
		catch (FileAlreadyExistsException e) {
			// Ignore...
		}
		catch (IOException e) {
			LOG.error("Could not create file: " + HTTP_SERVER_READY_FILE);
		}
	}

	String generateEncryptionKey() throws Throwable {
		try {
			// Derives a 32-length key from ENTROPY; any failure is logged and rethrown, so init
			// stops before any file is read.
			return Keygen.generateKey(ENTROPY, 32);
		}
		catch (Throwable e) {
			LOG.error(e, "Error generating encryption key.");
			throw e;
		}
	}

	void initEncryptionKey() throws Throwable {
		encryptionKey = generateEncryptionKey();
		// CipherUtil receives the same key, so encryption done through it matches this class's own
		// streams.
		CipherUtil.init(encryptionKey);
	}

	/**
	 * Reads the RFID reader config, preferring the keygen file over the legacy one. Parse and IO
	 * errors are logged and leave rfidConfig null.
	 */
	private void readRfidConfig() throws Throwable {
		try {
			InputStream rfidConfigStream = chooseEncryptionInputStream(RFID_CONFIG_FILE);
			if (rfidConfigStream != null) {
				try (InputStreamReader reader = new InputStreamReader(rfidConfigStream, StandardCharsets.UTF_8)) {
					final RfidReaderConfigAdto config = gson.fromJson(reader, RfidReaderConfigAdto.class);
					if (config != null) {
						LOG.info("Loaded RFID config");
						this.rfidConfig = config;
					}
				}
				// Upgrade on initial read
				if (Files.exists(fileForMode(RFID_CONFIG_FILE, EncryptionMode.legacy))) {
					writeRfidConfiguration(rfidConfig);
				}
			}
		}
		catch (IOException | JsonSyntaxException e) {
			LOG.error(e, "Failed to read RFID configuration");
		}
	}

	/**
	 * Synchronized with other writers; returns false instead of throwing, and deletes the legacy
	 * file only after the keygen copy is written.
	 */
	public synchronized boolean writeRfidConfiguration(final RfidReaderConfigAdto config) {
		try {
			LOG.info("Writing " + fileForMode(RFID_CONFIG_FILE, EncryptionMode.keygen));
			writeEncryptedFile(RFID_CONFIG_FILE, gson.toJson(config));
			FileUtil.deleteIfExists(fileForMode(RFID_CONFIG_FILE, EncryptionMode.legacy));
		}
		catch (Throwable e) {
			LOG.error(e, "Failed to save RFID configuration");
			return false;
		}
		return true;
	}

	/**
	 * Rewrites the server endpoint file from scratch, so it exists even when empty. A "host port"
	 * line, such as "host 443", is written only when a configuration is loaded and the given one
	 * is valid and set for vmex. Any error is logged and swallowed.
	 */
	private void writeServerConfiguration(DockControllerConfiguration configuration) {
		try {
			FileUtil.deleteIfExists(SERVER_ENDPOINT_FILE);
			Files.createFile(SERVER_ENDPOINT_FILE);

			if (null != this.configuration && ConfigurationValidator.isValid(configuration) && configuration.isAgentConfigurationSetForVmex()) {
				AgentConfiguration config = configuration.getAgentConfiguration();
				try (BufferedWriter agentFile = Files.newBufferedWriter(SERVER_ENDPOINT_FILE)) {
					agentFile.write(config.getApiHost() + " " + config.getApiPortNumber());
				}
			}
		}
		catch (Throwable e) {
			LOG.error("Could not create file: " + SERVER_ENDPOINT_FILE);
		}
	}

	/**
	 * Reads the main config from the plain legacy file if present, otherwise through
	 * chooseEncryptionInputStream. Only a config that passes validation becomes the configuration
	 * field. The endpoint file is rewritten afterwards even if reading failed.
	 */
	private void readConfiguration() {
		try {
			InputStream configurationFile = findConfiguration();
			if (configurationFile != null) {
				try (InputStreamReader reader = new InputStreamReader(configurationFile, StandardCharsets.UTF_8)) {
					final DockControllerConfiguration configuration = gson.fromJson(reader, DockControllerConfiguration.class);
					if (ConfigurationValidator.isValid(configuration)) {
						this.configuration = configuration;
					}
				}
				// Upgrade on initial read
				if (Files.exists(LEGACY_PSS_CONFIG_FILE) || Files.exists(fileForMode(PSS_CONFIG_FILE, EncryptionMode.legacy))) {
					writeEncryptedFile(PSS_CONFIG_FILE, gson.toJson(configuration));
					FileUtil.deleteIfExists(LEGACY_PSS_CONFIG_FILE);
					FileUtil.deleteIfExists(fileForMode(PSS_CONFIG_FILE, EncryptionMode.legacy));
				}
			}
		}
		catch (Throwable e) {
			LOG.error(e, "Failed to read configuration");
		}
		writeServerConfiguration(configuration);
	}

	/**
	 * Listens on the button controller's own thread only when the hardware reports a button
	 * controller; without one, buttonPressed is never called.
	 */
	void initialiseHardware() {
		buttonController = PlatformUtil.getButtonController();
		if (buttonController.isAvailable()) {
			buttonController.addListener(this);
			buttonControllerThread = new Thread(buttonController, "button-controller");
			buttonControllerThread.start();
		}
	}

	void initBasLogic(BasLogic basLogic) {
		this.basLogic = basLogic;
	}

	/**
	 * Firewall rules come first so that the configured rule set is in place before any client
	 * connects. A vmex config starts the agent, possibly RTA, and then logs in. Any other config
	 * starts only the VMEL poller. Exceptions are logged so that init can still start the HTTP
	 * server.
	 */
	void initialiseConfiguredMode() {
		setConfiguredIcbNftFirewall();
		try {
			if (configuration.isAgentConfigurationSetForVmex()) {
				startHttpClients();
				startAgent();
				ledController.setConfigured(true);

				// Shared with ConfigurationValidator, which may set a state such as Incompatible
				// while it checks the RTA configs.
				AtomicReference<DockControllerBasState> basState = new AtomicReference<>();

				// RTA bootstrap step
				doRtaBootstrap(basState, () -> {
					if (supportsRta() && ConfigurationValidator.isValid(basState, basConfiguration, "api")) {
						configureAndInitRta(basState);
					}
					else if (basState.get() == null) {
						basState.set(DockControllerBasState.Disabled);
					}
				});

				// Login happens after RTA setup, so the forced updateBasState below sends the
				// state that the bootstrap step chose.
				loginAgent();
				updateBasState(basState.get(), true);
			}
			else {
				startVmelHttpClient();
				ledController.setConfigured(true);
				healthCheckAgent = new ExternalAgentVmelPollingClient(
					configuration.getDockVmelConfiguration().getApiHost(),
					configuration.getDockVmelConfiguration().getApiPort(),
					configuration.getDockVmelConfiguration().getApiSsl(),
					watchdog,
					executor,
					httpClient,
					ledController);
				// The first health check runs immediately, then every 5 seconds.
				healthCheckAgent.startHealthCheck(0, 5, TimeUnit.SECONDS);
			}
		}
		catch (Exception e) {
			LOG.error(e, "Failed to start configured mode.");
		}
	}

	/**
	 * Every connector port is allowed. In configured mode it is also blocked on eth0. Keep the
	 * block ahead of the general allow.
	 */
	private void configureFirewallForHttpConnectors(List<DockControllerHttpServer.ServerConnectorDescriptor> connectors, boolean blockExternalInterfaces) {
		// For example, a plain connector on port 80 called "plaintext" gets the rule name "HTTP
		// server port - 80 (plaintext)".
		connectors.forEach(c -> {
			final String name = String.format("HTTP server port - %s (%s)", c.port(), c.name());
			if (blockExternalInterfaces) {
				NetworkManager.blockInputNftFirewall(c.port(), name, "tcp", DEFAULT_NETWORK_INTERFACE);
			}
			NetworkManager.allowInputNftFirewall(c.port(), name, "tcp", null);
		});
	}


	/**
	 * Clears all input and output rules, so each call rebuilds the full set. mDNS is allowed in on
	 * eth0, and SSH on port 22 only when enableSSH is true. The devagent proxy port and the
	 * discovery client port are blocked on eth0, each block added before its general allow.
	 */
	void setConfiguredIcbNftFirewall() {
		NetworkManager.deleteInputNftFirewallRules();
		NetworkManager.deleteOutputNftFirewallRules();

		NetworkManager.allowInputNftFirewall(5353, "mDNS port", "udp", DEFAULT_NETWORK_INTERFACE);
		SecurityOptions security = configuration.getSecurity();
		if (security != null && security.enableSSH != null && security.enableSSH) {
			NetworkManager.allowInputNftFirewall(22, "SSH port", "tcp", null);
		}
		NetworkManager.blockInputNftFirewall(getDevagentProxyServerPort(), "Devagent proxy server port", "tcp", DEFAULT_NETWORK_INTERFACE);
		NetworkManager.allowInputNftFirewall(getDevagentProxyServerPort(), "Devagent proxy server port", "tcp", null);
		NetworkManager.blockOutputNftFirewall(getDiscoveryClientPort(), "Discovery client port", "udp", DEFAULT_NETWORK_INTERFACE);
		NetworkManager.allowOutputNftFirewall(getDiscoveryClientPort(), "Discovery client port", "udp", null);
	}

	/**
	 * Only input rules are cleared here, and only the discovery client port is opened on eth0;
	 * output rules are left untouched.
	 */
	void setUnconfiguredIcbNftFirewall() {
		NetworkManager.deleteInputNftFirewallRules();
		NetworkManager.allowInputNftFirewall(getDiscoveryClientPort(), "Discovery client port", "udp", DEFAULT_NETWORK_INTERFACE);
	}


	/**
	 * Bootstrap path: the regular RTA config is dropped and the no-space counter reset. A client
	 * with bootstrap credentials and the suffix "bs" is started, and an API key is requested once
	 * the RTA and main clients are logged in. Without a valid bootstrap config, the action runs
	 * instead.
	 */
	private void doRtaBootstrap(AtomicReference<DockControllerBasState> basState, Runnable action) throws Exception {
		if (supportsRta() && ConfigurationValidator.isValid(basState, basBootstrapConfig, "bootstrap")) {
			basConfiguration = null;
			try {
				writeNoSpaceRestarts(0);
			}
			catch (Throwable e) {
				LOG.warn(e, "Issue resetting nospace restarts");
			}
			basState.set(DockControllerBasState.NotConfigured);
			startBasHttpClient(configuration, basBootstrapConfig, "bs");
			waitforBasClientLogin(() -> {
				agent.getBasClient().generateApiKey();
			}, 0);
		}
		else {
			action.run();
		}
	}

	/**
	 * A no-space counter above 3, that is 4 or more earlier restarts, puts the state in NoSpace
	 * and skips RTA. A counter that cannot be read counts as 0. The state is set to Configured
	 * before BAS logic starts, and the agent logic is only started when the device config jar has
	 * loaded.
	 */
	private void configureAndInitRta(AtomicReference<DockControllerBasState> basState) {
		try {
			int nospaceRestarts;
			try {
				nospaceRestarts = readNoSpaceRestarts();
			}
			catch (Throwable e) {
				nospaceRestarts = 0;
			}
			if (nospaceRestarts > 3) {
				LOG.warn("Disabling RTA after being unable to download due to space limits.");
				basState.set(DockControllerBasState.NoSpace);
				return;
			}
			else {
				LOG.info("RTA Nospace restarts = %s", nospaceRestarts);
			}
			basState.set(DockControllerBasState.Configured);
			initBasLogic(new BasLogicImpl(this, agent, new RtaJavaAgentController(), PlatformUtil.getRTAServerPort()));
			startBasHttpClient(configuration, basConfiguration, null);
			basLogic.init();
			if (basLogic.isDeviceConfigJarLoaded()) {
				basLogic.initAgentLogic(watchdog);
			}
		}
		catch (Throwable e) {
			LOG.error(e, "A problem occurred starting the RTA service.");
		}
	}

	/**
	 * Rechecks every 5 seconds until both the RTA client and the main client report logged in,
	 * then runs the action once. When count passes 10 the login is retried and the count reset,
	 * which happens about every 55 seconds. If the bootstrap config stops validating at that
	 * point, it is dropped and polling ends.
	 */
	void waitforBasClientLogin(Runnable action, int count) {
		if (agent.getBasClient().isLoggedIn() && agent.getClient().isConnected()) {
			action.run();
		}
		else {
			if (count > 10) {
				if (basBootstrapConfig != null) {
					if (!ConfigurationValidator.isValid(null, basBootstrapConfig, "bootstrap")) {
						basBootstrapConfig = null;
						return;
					}
				}
				count = 0;
				agent.basLogin();
			}
			final int finalCount = count;
			executor.schedule(() -> {
				waitforBasClientLogin(action, finalCount + 1);
			}, 5, TimeUnit.SECONDS);
		}
	}

	/**
	 * Lets the HTTP server serve the startup log, but only once the agent has attempted a login;
	 * before that, or with no agent, no bytes are reported.
	 */
	private final ByteArrayProvider startupLogProvider = new ByteArrayProvider() {
		@Override
		public boolean bytesAvailable() {
			return agent != null && agent.wasLoginAttempted();
		}

		@Override
		public byte[] getBytes() {
			return Log.getStartupLog();
		}
	};

	/**
	 * Falls back to HTTP_ONLY when the settings or their policy are missing, so startHttpServer
	 * always receives a policy.
	 */
	private AcsConnectorPolicy getAcsConnectorPolicy() {
		if (settings == null) {
			LOG.warn("Requested ACS connector policy but settings was null");
			return AcsConnectorPolicy.HTTP_ONLY;
		}
		if (settings.acsConnectorPolicy == null) {
			LOG.warn("Requested ACS connector policy but it is unset");
			return AcsConnectorPolicy.HTTP_ONLY;
		}
		return settings.acsConnectorPolicy;
	}

	/**
	 * A plain HTTP connector on the management port, with no TLS factory.
	 */
	private DockControllerHttpServer.ServerConnectorCreateInfo createPlainServerConnector() {
		return new DockControllerHttpServer.ServerConnectorCreateInfo(
			SERVER_CONNECTOR_PLAIN_NAME, PlatformUtil.getHttpManagementPort(), null);
	}

	/**
	 * The port is left null and the TLS factory is built lazily from a self-signed certificate
	 * named after the did, or "unknown-dock" if the did is null.
	 */
	private DockControllerHttpServer.ServerConnectorCreateInfo createSecureServerConnector() {
		String deviceId = getDid();
		String certificateName;
		if (deviceId == null) {
			// Should never happen
			LOG.warn("Attempted to fetch did for use as certificate common name but it was null");
			certificateName = "unknown-dock";
		}
		else {
			certificateName = deviceId;
		}
		Callable<SslContextFactory.Server> contextFactorySupplier = () -> ServerCertificateUtil.createSelfSignedSecureContextFactory(certificateName);
		return new DockControllerHttpServer.ServerConnectorCreateInfo(
			SERVER_CONNECTOR_SECURE_NAME, null, contextFactorySupplier
		);
	}

	/**
	 * The plain connector is always present. The secure one is added only when the policy needs
	 * HTTPS, and insecure ACS is disabled only when the policy does not need HTTP. A null policy
	 * keeps the plain connector with ACS allowed.
	 */
	private DockControllerHttpServer.ServerCreateInfo createServerInfo(AcsConnectorPolicy acsConnectorPolicy) {
		var serverConnectorCreateInfos = new ArrayList<DockControllerHttpServer.ServerConnectorCreateInfo>();
		serverConnectorCreateInfos.add(createPlainServerConnector());
		if (acsConnectorPolicy != null && acsConnectorPolicy.needHttpsConnector) {
			serverConnectorCreateInfos.add(createSecureServerConnector());
		}
		final boolean disableInsecureAcs = acsConnectorPolicy != null && !acsConnectorPolicy.needHttpConnector;
		return new DockControllerHttpServer.ServerCreateInfo(disableInsecureAcs, serverConnectorCreateInfos);
	}

	/**
	 *
	 * @return a map from connector name (server connector identifier) to list of connector purposes assigned to that connector
	 */
	private HashMap<String, List<ConnectorPurpose>> createConnectorPurposes(AcsConnectorPolicy acsPolicy) {
		// A null policy is treated as needing HTTP, so the plain connector then carries both
		// ACS_PLAIN and MANAGEMENT.
		if (acsPolicy == null) {
			LOG.warn("Attempted to define ACS connector purposes without ACS policy");
		}
		boolean needHttpConnector = acsPolicy == null || acsPolicy.needHttpConnector;
		final List<ConnectorPurpose> plainConnectorPurposes = needHttpConnector ? List.of(ConnectorPurpose.ACS_PLAIN, ConnectorPurpose.MANAGEMENT) : List.of(ConnectorPurpose.MANAGEMENT);
		HashMap<String, List<ConnectorPurpose>> connectorPurposesByName = new HashMap<>();
		connectorPurposesByName.put(SERVER_CONNECTOR_PLAIN_NAME, plainConnectorPurposes);
		if (acsPolicy != null && acsPolicy.needHttpsConnector) {
			List<ConnectorPurpose> secureConnectorPurposes = List.of(ConnectorPurpose.ACS_SECURE);
			connectorPurposesByName.put(SERVER_CONNECTOR_SECURE_NAME, secureConnectorPurposes);
		}
		return connectorPurposesByName;
	}

	/**
	 * Starts the server with the connectors from the ACS policy and records which purpose each
	 * running connector serves. Each returned connector name must be a key in the purpose map. On
	 * failure an empty list is returned, so no firewall rules are added for it.
	 */
	List<DockControllerHttpServer.ServerConnectorDescriptor> startHttpServer() {
		try {
			AcsConnectorPolicy acsConnectorPolicy = getAcsConnectorPolicy();
			HashMap<String, List<ConnectorPurpose>> connectorPurposeByName = createConnectorPurposes(acsConnectorPolicy);

			httpServerConnectorDescriptors = new EnumMap<>(ConnectorPurpose.class);

			httpServer = new DockControllerHttpServer(this, deviceManager, startupLogProvider, executor, createServerInfo(acsConnectorPolicy));
			List<DockControllerHttpServer.ServerConnectorDescriptor> descriptors = httpServer.start();

			descriptors.forEach(descriptor -> {
				List<ConnectorPurpose> purposes = connectorPurposeByName.get(descriptor.name());
				purposes.forEach(purpose -> {
					httpServerConnectorDescriptors.put(purpose, descriptor);
				});
			});

			return descriptors;
		}
		catch (Exception e) {
			LOG.error(e, "Unable to start HttpServer...");
		}

		return Collections.emptyList();
	}

	/**
	 * Both ports are null before the server starts. Once it runs, a port is null when no connector
	 * serves that purpose, such as ACS_SECURE under an HTTP-only policy.
	 */
	AcsPorts getAcsPorts() {
		if (httpServerConnectorDescriptors == null) {
			LOG.warn("Attempted to retrieve ACS ports but HTTP server is not started");
			return new AcsPorts(null, null);
		}
		DockControllerHttpServer.ServerConnectorDescriptor acsPlainConnector = httpServerConnectorDescriptors.get(ConnectorPurpose.ACS_PLAIN);
		DockControllerHttpServer.ServerConnectorDescriptor acsSecureConnector = httpServerConnectorDescriptors.get(ConnectorPurpose.ACS_SECURE);
		return new AcsPorts(
			acsPlainConnector != null ? acsPlainConnector.port() : null,
			acsSecureConnector != null ? acsSecureConnector.port() : null
		);
	}

	public int getDiscoveryClientPort() {
		return PlatformUtil.getDiscoveryClientPort();
	}

	@Override
	public int getDevagentProxyServerPort() {
		return DEVAGENT_HTTP_PROXY_PORT;
	}

	/**
	 * Starts sshd and opens port 22 only when enableSSH is exactly true, then resets Pssifd to its
	 * defaults. A failure to start sshd is logged and does not stop the defaults from being
	 * restored.
	 */
	void applySecurityOptions() {
		SecurityOptions security = configuration.getSecurity();
		if (security != null && security.enableSSH != null && security.enableSSH) {
			try {
				NetworkManager.allowInputNftFirewall(22, "SSH default port", "tcp", null);
				Systemd.startUnit("sshd");
			}
			catch (IOException | InterruptedException e) {
				LOG.warn(e, "failed to start sshd");
			}
		}

		Pssifd.restoreDefaults();
	}

	/**
	 * The main client authenticates with digest credentials for the API URL and no client
	 * certificate. The bulk client presents the client certificate keystore when one was loaded.
	 * Both must start before startAgent, which receives them.
	 */
	private void startHttpClients() throws Exception {
		final AgentConfiguration agentConfiguration = configuration.getAgentConfiguration();
		final DigestAuthentication digestAuth = new DigestAuthentication(new URI(agentConfiguration.getApiUrl()), AgentConfiguration.API_REALM, agentConfiguration.getApiKey(), agentConfiguration.getApiSecret());
		httpClient = HttpUtil.createHttpClient(executor, digestAuth, SslContextUtils.getClientSslContextFactory(null));
		httpClient.start();
		HttpUtil.printSecurity(httpClient);
		bulkHttpClient = HttpUtil.createContextHttpClient(executor, dockControllerClientCertificate != null ? dockControllerClientCertificate.keyStore() : null);
		// Bulk traffic goes through the local proxy on DEVAGENT_HTTP_PROXY_PORT, which the
		// generated Apache config listens on.
		HttpUtil.setProxy(bulkHttpClient, "127.0.0.1", DEVAGENT_HTTP_PROXY_PORT);
		bulkHttpClient.start();
	}

	/**
	 * The VMEL client has no digest auth and no client certificate.
	 */
	private void startVmelHttpClient() throws Exception {
		httpClient = HttpUtil.createHttpClient(executor, null, SslContextUtils.getClientSslContextFactory(null));
		httpClient.start();
	}

	/**
	 * Does nothing if an RTA client already exists. Otherwise it builds credentials from the main
	 * host, port and SSL settings with the RTA key and secret, passes the client and suffix to the
	 * agent and starts a login. The agent must already exist.
	 */
	void startBasHttpClient(DockControllerConfiguration configuration, DockControllerBasConfiguration basConfiguration, String suffix) throws Exception {
		if (basHttpClient != null) {
			LOG.warn("RTA http client already configured.");
			return;
		}
		AgentConfiguration agentConfiguration = new AgentConfiguration(
				configuration.getAgentConfiguration().getApiHost(),
				configuration.getAgentConfiguration().getApiPort(),
				configuration.getAgentConfiguration().getApiSsl(),
				basConfiguration.getApiKey(),
				basConfiguration.getApiSecret(),
				configuration.getAgentConfiguration().getBasestationKey(),
				configuration.getAgentConfiguration().getApiAgentFeedStrategy());
		final DigestAuthentication digestAuth = new DigestAuthentication(new URI(agentConfiguration.getApiUrl()), AgentConfiguration.API_REALM, agentConfiguration.getApiKey(), agentConfiguration.getApiSecret());
		basHttpClient = HttpUtil.createHttpClient(executor, digestAuth, SslContextUtils.getClientSslContextFactory(dockControllerClientCertificate != null ? dockControllerClientCertificate.keyStore() : null));
		basHttpClient.start();
		HttpUtil.printSecurity(basHttpClient);
		agent.initBasClient(basHttpClient, digestAuth, watchdog, suffix);
		agent.basLogin();
	}

	/**
	 * The agent id has the form "dock_controller-<did>". RFID starts before the saved reader
	 * config is applied, and the config is skipped when none was read.
	 */
	private void startAgent() {
		agent = new ExternalAgentLogicImpl(getAgentId(), configuration.getAgentConfiguration(), configuration.getPemEncodedVmaCa(), dockControllerClientCertificate != null ? dockControllerClientCertificate.keyStore() : null, this, deviceManager, httpClient, bulkHttpClient, executor, watchdog, true);
		agent.addListener(this);
		agent.startRfid();
		if (rfidConfig != null) {
			agent.rfidSetConfig(rfidConfig, false);
		}
	}

	/**
	 * Tests the connection first and then logs in.
	 */
	private void loginAgent() {
		agent.testConnection();
		agent.login();
	}

	/**
	 * The unencrypted legacy file wins over any encrypted one; this is the only config read
	 * without decryption.
	 */
	private InputStream findConfiguration() throws Throwable {
		if(Files.exists(LEGACY_PSS_CONFIG_FILE)) {
			LOG.warn("Reading legacy configuration");
			return Files.newInputStream(LEGACY_PSS_CONFIG_FILE);
		}
		return chooseEncryptionInputStream(PSS_CONFIG_FILE);
	}

	/**
	 * RTA support is fixed at true, so the deletion branch is not taken. Only a config that
	 * validates as "api" is kept. A legacy copy is rewritten as keygen, and writeBasConfiguration
	 * deletes the legacy file.
	 */
	private void readBasConfiguration() {
		if (!supportsRta()) {
			try {
				FileUtil.deleteIfExists(fileForMode(PSS_BAS_CONFIG_FILE, EncryptionMode.legacy));
				FileUtil.deleteIfExists(fileForMode(PSS_BAS_CONFIG_FILE, EncryptionMode.keygen));
			}
			catch (Throwable e) {
				// Ignore...
			}
			return;
		}
		try {
			InputStream configurationFile = chooseEncryptionInputStream(PSS_BAS_CONFIG_FILE);
			if (configurationFile != null) {
				try (InputStreamReader reader = new InputStreamReader(configurationFile, StandardCharsets.UTF_8)) {
					final DockControllerBasConfiguration configuration = gson.fromJson(reader, DockControllerBasConfiguration.class);
					if (ConfigurationValidator.isValid(null, configuration, "api")) {
						this.basConfiguration = configuration;
					}
				}
				// Upgrade on initial read
				if (Files.exists(fileForMode(PSS_BAS_CONFIG_FILE, EncryptionMode.legacy))) {
					writeBasConfiguration(basConfiguration);
				}
			}
		}
		catch (Throwable e) {
			LOG.error(e, "Failed to read RTA configuration");
		}
	}

	/**
	 * XORs the file with a pseudo-random stream seeded from serial number plus ENTROPY, so it can
	 * only be read on the same unit.
	 */
	public InputStream getLegacyEncryptedInputStream(Path path) throws IOException {
		final InputStream fis = Files.newInputStream(path);
		final RandomInputStream ris = new RandomInputStream(serialNumber + ENTROPY, RandomInputStream.STREAM_OFFSET);
		return new XorInputStream(fis, ris);
	}

	/**
	 * Mirrors getLegacyEncryptedInputStream in reverse and writes atomically, so legacy files can
	 * be produced for the upgrade paths.
	 */
	void writeLegacyEncryptedFile_unitTestingOnly(Path path, String content) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final RandomInputStream ris = new RandomInputStream(serialNumber + ENTROPY, RandomInputStream.STREAM_OFFSET);
		final XorOutputStream xor = new XorOutputStream(baos, ris);
		try (BufferedOutputStream out = new BufferedOutputStream(xor)) {
			out.write(StringUtil.toUtf8(content));
		}
		FileUtil.atomicWrite(path, baos.toByteArray());
	}

	/**
	 * Decrypts with the key derived at init; encryptionKey must be set before this is called.
	 */
	public InputStream getKeyGenEncryptedInputStream(Path path) throws Throwable {
		final InputStream inputStream = Files.newInputStream(path);
		return CipherUtil.decryptInputStream(inputStream, encryptionKey);
	}

	public OutputStream getKeyGenEncryptedOutputStream(OutputStream stream) throws Throwable {
		return CipherUtil.encryptOutputStream(stream, encryptionKey);
	}

	public OutputStream getKeyGenEncryptedOutputStream(Path file) throws Throwable {
		final OutputStream outputStream = Files.newOutputStream(file);
		return CipherUtil.encryptOutputStream(outputStream, encryptionKey);
	}

	/**
	 * With a base path P, P plus ".1" is read with keygen decryption if it exists, otherwise P
	 * itself with legacy XOR. Null means neither exists. When both exist the keygen file wins.
	 */
	InputStream chooseEncryptionInputStream(Path legacyFile) throws Throwable {
		EncryptionMode mode = EncryptionMode.legacy;
		final Path keygenFile = fileForMode(legacyFile, EncryptionMode.keygen);
		if (Files.exists(keygenFile)) {
			mode = EncryptionMode.keygen;
		}
		else if (!Files.exists(legacyFile)) {
			return null;
		}
		if (mode == EncryptionMode.keygen) {
			return getKeyGenEncryptedInputStream(keygenFile);
		}
		else {
			return getLegacyEncryptedInputStream(legacyFile);
		}
	}

	/**
	 * Same pattern as readBasConfiguration, but it validates as "bootstrap". The upgrade passes a
	 * fresh state holder, so any state the validator reports is not kept.
	 */
	private void readBasBootstrapConfiguration() {
		if (!supportsRta()) {
			try {
				FileUtil.deleteIfExists(fileForMode(PSS_BAS_BOOTSTRAP_FILE, EncryptionMode.legacy));
				FileUtil.deleteIfExists(fileForMode(PSS_BAS_BOOTSTRAP_FILE, EncryptionMode.keygen));
			}
			catch (Throwable e) {
				// ignore
			}
			return;
		}
		try {
			InputStream inputStream = chooseEncryptionInputStream(PSS_BAS_BOOTSTRAP_FILE);
			if (inputStream != null) {
				try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
					final DockControllerBasConfiguration configuration = gson.fromJson(reader, DockControllerBasConfiguration.class);
					if (ConfigurationValidator.isValid(null, configuration, "bootstrap")) {
						this.basBootstrapConfig = configuration;
					}
				}
				// Upgrade on initial read
				if (Files.exists(fileForMode(PSS_BAS_BOOTSTRAP_FILE, EncryptionMode.legacy))) {
					writeBasBootstrapConfiguration(new AtomicReference<>(), basBootstrapConfig);
				}
			}
		}
		catch (Throwable e) {
			LOG.error(e, "Failed to read RTA Bootstrap config");
		}
	}

	/**
	 * Validates as "bootstrap" with the caller's state holder. Only an Incompatible verdict is
	 * sent to the server, with a forced update. An invalid config leaves the files untouched and
	 * returns false.
	 */
	public boolean writeBasBootstrapConfiguration(AtomicReference<DockControllerBasState> basState, DockControllerBasConfiguration configuration) {
		try {
			if (!ConfigurationValidator.isValid(basState, configuration, "bootstrap")) {
				if (basState.get() == DockControllerBasState.Incompatible) {
					updateBasState(DockControllerBasState.Incompatible, true);
				}
				return false;
			}
			writeEncryptedFile(PSS_BAS_BOOTSTRAP_FILE, gson.toJson(configuration));
			FileUtil.deleteIfExists(fileForMode(PSS_BAS_BOOTSTRAP_FILE, EncryptionMode.legacy));
		}
		catch (Throwable e) {
			LOG.error(e, "Failed to save RTA bootstrap configuration");
			return false;
		}
		return true;
	}

	/**
	 * Same as writeBasBootstrapConfiguration for the "api" kind, with its own state holder.
	 */
	public boolean writeBasConfiguration(DockControllerBasConfiguration configuration) {
		try {
			AtomicReference<DockControllerBasState> basState = new AtomicReference<>();
			if (!ConfigurationValidator.isValid(basState, configuration, "api")) {
				if (basState.get() == DockControllerBasState.Incompatible) {
					updateBasState(DockControllerBasState.Incompatible, true);
				}
				return false;
			}
			writeEncryptedFile(PSS_BAS_CONFIG_FILE, gson.toJson(configuration));
			FileUtil.deleteIfExists(fileForMode(PSS_BAS_CONFIG_FILE, EncryptionMode.legacy));
		}
		catch (Throwable e) {
			LOG.error(e, "Failed to save new RTA configuration");
			return false;
		}
		return true;
	}


	/**
	 * Error rather than Exception, so init aborts; the id is needed for certificates, the agent id
	 * and the Apache config.
	 */
	private void retrieveDid() {
		did = FileUtil.readFile(PSS_DID_FILE);
		if (StringUtil.isEmpty(did)) {
			throw new Error("Unable to retrieve did.");
		}
	}

	/**
	 * A missing MAC address is only logged; getMacAddress may then return null.
	 */
	private void retrieveMacAddress() {
		macAddress = PlatformUtil.getMacAddress();
		if (macAddress == null) {
			LOG.error("Unable to retrieve mac address.");
		}
	}

	private final Runnable checkIpv4 = new Runnable() {
		@Override
		public void run() {
			ledController.setIpv4(NetworkUtil.hasIpv4Address(DEFAULT_NETWORK_INTERFACE));
		}
	};

	/**
	 * Writes the current time atomically; an IOException is taken as failed storage and reboots
	 * the box.
	 */
	private final Runnable checkStorage = () -> {
		try {
			FileUtil.atomicWrite(WRITE_TEST_FILE, System.currentTimeMillis() + "\n");
		}
		catch (IOException e) {
			LOG.error(e, "Storage test failed: Rebooting");
			reboot();
		}
	};

	/**
	 * Appends the mode's suffix: legacy adds nothing, and keygen turns "X" into "X.1".
	 */
	Path fileForMode(Path file, EncryptionMode mode) {
		return PlatformUtil.getPath(file.toString() + mode.suffix);
	}

	/**
	 * Suffix that marks how a file on disk is encrypted: no suffix for the XOR legacy form, ".1"
	 * for the keygen cipher form.
	 */
	enum EncryptionMode {
		legacy(""), keygen(".1");
		public final String suffix;
		private EncryptionMode(String suffix) {
			this.suffix = suffix;
		}
	}


	/**
	 * Removes both encrypted forms, so a stale legacy copy cannot be picked up later.
	 */
	private void deleteEncryptedFile(Path file) {
		FileUtil.deleteIfExists(fileForMode(file, EncryptionMode.legacy));
		FileUtil.deleteIfExists(fileForMode(file, EncryptionMode.keygen));
	}

	/**
	 * Returns the unit to open mode on disk: the main, RTA, settings and RFID configs in both
	 * forms, the Apache, networkd and wpa_supplicant files, and the sync storage. It then disables
	 * wpa_supplicant and configures Pssifd with true.
	 */
	private void deleteConfiguration() {
		deleteEncryptedFile(PSS_CONFIG_FILE);
		FileUtil.deleteIfExists(APACHE_CFG_FILE);
		FileUtil.deleteIfExists(SYSTEMD_NETWORKD_CFG_FILE);
		FileUtil.deleteIfExists(WPA_SUPPLICANT_CFG_FILE);
		deleteEncryptedFile(PSS_BAS_BOOTSTRAP_FILE);
		deleteEncryptedFile(PSS_BAS_CONFIG_FILE);
		deleteEncryptedFile(DC_SETTINGS_FILE);
		deleteEncryptedFile(RFID_CONFIG_FILE);
		new BasSyncStorageUtil().deleteConfigData();
		new BasSyncStorageUtil().deleteAll();
		try {
			Systemd.disableUnit(WPA_SUPPLICANT_SERVICE_NAME);
		}
		catch (IOException | InterruptedException e) {
			LOG.error(e, "failed to disable wpa_supplicant service");
		}
		Pssifd.configure(true);
	}

	// Remove the RTA bootstrap config only.
	public void deleteBasBootstrapConfig() {
		deleteEncryptedFile(PSS_BAS_BOOTSTRAP_FILE);
	}

	public void deleteBasConfiguration() {
		deleteEncryptedFile(PSS_BAS_CONFIG_FILE);
	}

	/**
	 * Only a valid config is written. Network, 802.1X and Apache files come first. The bootstrap
	 * section is saved to its own file and cleared from the object, or all RTA files are removed.
	 * Then the main config is stored encrypted, the legacy copies removed and the endpoint file
	 * refreshed. Any failure returns false after earlier steps may already have been written.
	 */
	public synchronized boolean writeConfiguration(DockControllerConfiguration configuration) {
		try {
			if (!ConfigurationValidator.isValid(configuration)) {
				return false;
			}

			writeNetworkingConfig(configuration.getStaticNetworkOptions(), configuration.getDnsOptions(), false);
			writeWpaSupplicantConfig(configuration.getNetworkAuth());
			if (configuration.isAgentConfigurationSetForVmex()) {
				writeApacheConfig(configuration);
			}
			if (configuration.getBasBootstrapConfiguration() != null) {
				writeBasBootstrapConfiguration(new AtomicReference<>(), configuration.getBasBootstrapConfiguration());
				configuration.clearBasBootstrapConfiguration();
			}
			else {
				removeBasConfigurationFiles();
			}
			writeEncryptedFile(PSS_CONFIG_FILE, gson.toJson(configuration));
			Files.deleteIfExists(LEGACY_PSS_CONFIG_FILE);
			FileUtil.deleteIfExists(fileForMode(PSS_CONFIG_FILE, EncryptionMode.legacy));
			writeServerConfiguration(configuration);
		}
		catch (Throwable e) {
			LOG.error(e, "Failed to save new configuration");
			return false;
		}
		return true;
	}

	/**
	 * Always writes the keygen variant. Content is encrypted fully in memory and then written
	 * atomically, so a failure never leaves a partial file. Errors are logged and thrown.
	 */
	public void writeEncryptedFile(Path file, String content) throws IOException {
		file = fileForMode(file, EncryptionMode.keygen);
		try {
			LOG.info("Writing %s", file.toString());
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The streams are closed before toByteArray so the cipher has written its final
			// output; the file is only replaced once the whole ciphertext exists.
			try (OutputStream outputStream = getKeyGenEncryptedOutputStream(baos);
				 BufferedOutputStream out = new BufferedOutputStream(outputStream)) {
				out.write(StringUtil.toUtf8(content));
			}
			FileUtil.atomicWrite(file, baos.toByteArray());
		}
		catch (Throwable e) {
			LOG.error(e, "Error writing file %s", file);
			throw new IOException("Error writing file " + file, e);
		}
	}

	public void setMassStorageLogging(boolean logging) {
		ledController.setDumpingLogs(logging);
	}

	public void massStorageUnplugged() {
		ledController.USBUnplugged();
	}

	/**
	 * Runs at each configured start. Apache is written, enabled and started if its config is
	 * missing, or rewritten and restarted if it differs from the generated one. A networkd file
	 * with "DHCP=yes" or "DHCP=v4" is regenerated and networkd restarted. wpa_supplicant is
	 * enabled and started when its config exists but the unit is disabled.
	 */
	void checkUpgradeIncomplete() {
		try {
			String apache_cfg = generateApacheConfig(configuration);
			if (!Files.exists(APACHE_CFG_FILE)) {
				writeApacheConfig(apache_cfg);
				Systemd.enableUnit("apache2.service");
				Systemd.startUnit("apache2.service");
			}
			else if (!validateApacheConfig(apache_cfg)) {
				writeApacheConfig(apache_cfg);
				Systemd.restartUnit("apache2.service");
			}

			String cfg = FileUtil.readFile(SYSTEMD_NETWORKD_CFG_FILE);
			if (cfg != null && (cfg.contains("DHCP=yes") || cfg.contains("DHCP=v4"))) {
				// Rewrite DHCP settings using the current networkd syntax
				writeNetworkingConfig(configuration.getStaticNetworkOptions(), configuration.getDnsOptions(), false);
				Systemd.restartUnit("systemd-networkd");
			}

			if (Files.exists(WPA_SUPPLICANT_CFG_FILE) &&
					!Systemd.isEnabled(WPA_SUPPLICANT_SERVICE_NAME)) {
				// Make sure wpa_supplicant is enabled and started when its config exists
				LOG.info("Enabling " + WPA_SUPPLICANT_SERVICE_NAME + " after upgrade");
				Systemd.enableUnit(WPA_SUPPLICANT_SERVICE_NAME);
				Systemd.startUnit(WPA_SUPPLICANT_SERVICE_NAME);
			}
		}
		catch (IOException | InterruptedException e) {
			LOG.error(e, "Failed to upgrade configuration");
		}
	}

	/**
	 * The inverse of the DHCP rewrite in checkUpgradeIncomplete: a "DHCP=ipv4" file is regenerated
	 * with the old syntax before a firmware upgrade is applied.
	 */
	private void upgradePrepareConfig() {
		if (Files.exists(SYSTEMD_NETWORKD_CFG_FILE)) {
			String cfg = FileUtil.readFile(SYSTEMD_NETWORKD_CFG_FILE);
			if (cfg != null && cfg.contains("DHCP=ipv4")) {
				// Rewrite the network settings using the old networkd syntax
				writeNetworkingConfig(configuration.getStaticNetworkOptions(), configuration.getDnsOptions(), true);
			}
		}
	}

	/**
	 * Only WPA2 PEAP/MSCHAPv2 writes a config. Null auth or any other security type disables the
	 * unit and deletes the file. Errors are logged and not thrown, so writeConfiguration still
	 * goes on.
	 */
	private void writeWpaSupplicantConfig(NetworkAuth auth) {
		try {
			if (auth != null && auth.security == WifiSecurity.wpa2_peap_mschapv2) {
				// Make sure wpa_supplicant is enabled if authentication is being configured.
				Systemd.enableUnit(WPA_SUPPLICANT_SERVICE_NAME);
				LOG.info("Writing wpa_supplicant config");
				FileUtil.atomicWrite(WPA_SUPPLICANT_CFG_FILE, String.format("network={\n" +
						"\tkey_mgmt=IEEE8021X\n" +
						"\teap=PEAP\n" +
						"\tproto=RSN\n" +
						"\tpairwise=CCMP\n" +
						"\tauth_alg=OPEN\n" +
						"\tidentity=\"%s\"\n" +
						"\tpassword=\"%s\"\n" +
						"\tphase1=\"peaplabel=0\"\n" +
						"\tphase2=\"auth=MSCHAPV2\"\n}\n", auth.identity, auth.keyText));
			}
			else {
				Systemd.disableUnit(WPA_SUPPLICANT_SERVICE_NAME);
				FileUtil.deleteIfExists(WPA_SUPPLICANT_CFG_FILE);
			}
		}
		catch (IOException | InterruptedException e) {
			LOG.error(e, "Failed to write wpa_supplicant config");
		}
	}

	/**
	 * Writes only when the networkd config directory exists; otherwise it just logs. Either way
	 * the caller sees no failure.
	 */
	private void writeNetworkingConfig(StaticNetworkOptions staticNetworkConfiguration, DnsOptions dnsConfiguration, boolean useOldNetworkdSyntax) {
		LOG.info("Attempting to write new network settings");
		try {
			if (Files.exists(SYSTEMD_NETWORKD_CFG_DIR)) {
				writeSystemdNetworkdConfig(staticNetworkConfiguration, dnsConfiguration, useOldNetworkdSyntax);
			}
			else {
				LOG.error("Network configuration system not recognised");
			}
		}
		catch (IOException e) {
			LOG.error(e, "Failed to write network settings");
			return;
		}
		LOG.info("Network settings changed successfully");
	}

	private void writeSystemdNetworkdConfig(StaticNetworkOptions staticNetworkConfiguration, DnsOptions dnsConfiguration, boolean useOldSyntax) throws IOException {
		LOG.info("Writing " + SYSTEMD_NETWORKD_CFG_FILE);
		FileUtil.atomicWrite(SYSTEMD_NETWORKD_CFG_FILE, NetworkUtil.generateSystemdNetworkdConfig(staticNetworkConfiguration, dnsConfiguration, useOldSyntax));
	}

	private void writeApacheConfig(DockControllerConfiguration configuration) throws IOException {
		writeApacheConfig(generateApacheConfig(configuration));
	}

	private void writeApacheConfig(String cfg) throws IOException {
		LOG.info("Writing " + APACHE_CFG_FILE);
		IoUtil.writeUtf8File(APACHE_CFG_FILE, cfg);
	}

	/**
	 * A vmex config proxies to the agent API URL, and any other config to the VMEL host. Both
	 * listen on "::" at DEVAGENT_HTTP_PROXY_PORT.
	 */
	private String generateApacheConfig(DockControllerConfiguration configuration) throws IOException {
		if (configuration.isAgentConfigurationSetForVmex()) {
			return generateApacheConfig(configuration.getAgentConfiguration());
		}
		else {
			return generateApacheConfig(configuration.getDockVmelConfiguration());
		}
	}

	private String generateApacheConfig(AgentConfiguration ac) throws IOException {
		return generateApacheConfig("::", DEVAGENT_HTTP_PROXY_PORT, ac.getApiUrl(), ac.getApiSsl());
	}

	private String generateApacheConfig(DockVmelConfiguration ac) throws IOException {
		return generateApacheConfig("::", DEVAGENT_HTTP_PROXY_PORT, ac.getApiHost(), ac.getApiSsl());
	}

	/**
	 * The did must already be set. With did "AA:BB" the Via host becomes "DockController-AABB".
	 * With ssl true, lines marked COMMENT_OUT_IF_SSL get "# " and the HTTP ones stay active; with
	 * false or null it is the other way round. Every line ends in "\n", so the result can be
	 * compared exactly with validateApacheConfig.
	 */
	private String generateApacheConfig(String listenAddr, int listenPort, String serverUrl, Boolean ssl) throws IOException {
		// Fill in the placeholders of the template line by line
		StringBuilder cfg = new StringBuilder();
		try (BufferedReader r = IoUtil.utf8BufferedReader(APACHE_CFG_TEMPLATE)) {
			String line;
			while ((line = r.readLine()) != null) {
				cfg.append(line
					.replace("%VIA_HOST%", "DockController-" + did.replaceAll(":", ""))
					.replace("%LISTEN_ADDR%", listenAddr)
					.replace("%LISTEN_PORT%", listenPort + "")
					.replace("%SERVER_URL%", serverUrl)
					.replace("%COMMENT_OUT_IF_SSL%", Boolean.TRUE.equals(ssl) ? "# " : "")
					.replace("%COMMENT_OUT_IF_HTTP%", Boolean.TRUE.equals(ssl) ? "" : "# ")
				).append("\n");
			}
		}
		return cfg.toString();
	}

	/**
	 * Exact string comparison, so any difference, even in whitespace, counts as out of date and
	 * causes a rewrite and restart.
	 */
	private boolean validateApacheConfig(String expected_cfg) throws IOException {
		final String existing_cfg = IoUtil.readUtf8File(APACHE_CFG_FILE);
		if (!existing_cfg.equals(expected_cfg)) {
			LOG.warn("Apache config out of date");
			return false;
		}

		return true;
	}

	/**
	 * A missing file counts as 0. Unparsable content throws, which agentConnectionTimeout treats
	 * as 0.
	 */
	int readRestarts() {
		String restarts = FileUtil.readFile(RESTARTS_FILE);
		return restarts == null ? 0 : Integer.parseInt(restarts);
	}

	void writeRestarts(int value) throws IOException {
		FileUtil.atomicWrite(RESTARTS_FILE, value + "\n");
	}

	/**
	 * Counter of restarts caused by lack of space for the RTA download. configureAndInitRta
	 * disables RTA above 3, and doRtaBootstrap resets it to 0.
	 */
	public int readNoSpaceRestarts() {
		String restarts = FileUtil.readFile(RTA_NOSPACE_RESTARTS_FILE);
		return restarts == null ? 0 : Integer.parseInt(restarts);
	}

	public void writeNoSpaceRestarts(int value) throws IOException {
		FileUtil.atomicWrite(RTA_NOSPACE_RESTARTS_FILE, value + "\n");
	}

	/**
	 * Counts consecutive timeouts in RESTARTS_FILE, which agentConnected deletes. Starting at 0,
	 * the first timeout writes 1 and restarts. From 1 on, a ready BAS logic gets RTA activated, or
	 * left active, and false is returned. A count of 30 or more reboots instead of restarting, and
	 * so does a failed counter write. An active RTA forces the count to 1. True means a restart or
	 * reboot was started.
	 */
	@Override
	public synchronized boolean agentConnectionTimeout() {
		clearDisableBasTask(true);

		if (basLogic == null || !basLogic.isActive()) {
			LOG.warn("Agent connection timeout");
		}

		int restarts;
		try {
			restarts = readRestarts();
		} catch (Throwable e) {
			restarts = 0;
		}

		if (isBasActive()) {
			restarts = 1;
		}

		boolean enableBas = restarts >= 1;
		boolean reboot = restarts >= 30;

		try {
			writeRestarts(restarts + 1);
		}
		catch(IOException e) {
			LOG.error(e, "Failed to write to restarts file: rebooting");
			reboot = true;
		}

		if (enableBas && basLogic != null && basLogic.isReady()) {
			if (basLogic.isActive()) {
				LOG.trace("RTA is active");
			}
			else {
				enableBasMode();
			}
			return false;
		}

		if (reboot) {
			LOG.warn("Rebooting");
			reboot();
		}
		else {
			LOG.warn("Restarting");
			restart();
		}

		return true;
	}

	public void reboot() {
		reboot(false);
	}

	/**
	 * Marks the restart as expected so the watchdog does not treat it as a hang, and stops every
	 * service before the OS reboot.
	 */
	public void reboot(boolean factoryReset) {
		watchdog.expectRestart("reboot");
		ledController.setRebooting(true);
		shutdown();
		try {
			OsUtil.reboot(factoryReset);
		}
		catch(IOException e) {
			LOG.warn("Could not restart system.");
		}
	}

	/**
	 * Shuts down synchronously, then restarts the program on the executor after 150 ms.
	 */
	public void restart() {
		watchdog.expectRestart("restart");
		ledController.setRestarting(true);
		shutdown();
		executor.schedule(() -> {
			try {
				OsUtil.restart();
			}
			catch(IOException e) {
				LOG.warn("Could not restart program.");
			}
		}, 150, TimeUnit.MILLISECONDS);
	}

	/**
	 * Wipes the stored configuration first, then reboots with the factory-reset flag.
	 */
	public void factoryReset() {
		LOG.info("Factory reset requested.");
		deleteConfiguration();
		reboot(true);
	}

	/**
	 * Runs the VMEL upgrade steps in order on the main HTTP client. Any step that returns false
	 * ends the upgrade silently, since the step reports its own failure. Exceptions are logged.
	 */
	public void upgradeFirmwareFromVMEL(final DockChangeRequest upgradeRequest) {
		if (upgradeRequest == null) {
			LOG.error("Upgrade request is null. Aborting firmware upgrade.");
			return;
		}

		try {
			LOG.info("Upgrade firmware from VMEL requested");
			ExternalAgentVmelFirmwareUpgrade upgradeClient = new ExternalAgentVmelFirmwareUpgrade(upgradeRequest, this, httpClient);

			// 1. First check if the supplied upgrade request is valid
			if (!upgradeClient.isUpgradeRequestValid()) {
				return;
			}

			// 2. Download firmware files
			if (!upgradeClient.downloadFirmware()) {
				return;
			}

			// 3a. Parse the downloaded firmware upgrade file
			if (!upgradeClient.parseFirwareUpgradeFile()) {
				return;
			}

			// 3b. Set the subimages to get from the parsed firmware upgrade file
			if (!upgradeClient.setSubImagesToGetFromParsedFirmwareUpgrade()) {
				return;
			}

			// 3c. Write subimages from firmware upgrade file to destination upgrade device files
			if (!upgradeClient.writeFirmwareSubImagesToFiles()) {
				return;
			}

			// 4. Perform firmware upgrade.
			upgradeClient.performUpgrade();
			LOG.info("Firmware upgrade process completed successfully.");
		}
		catch (Exception e) {
			LOG.error(e, "Failed to create ExternalAgentVmelFirmwareUpgrade instance");
		}
	}

	/**
	 * Stops the agent, server, clients and BAS logic in that order. The first exception skips the
	 * rest of these, but the device manager and LEDs are always shut down.
	 */
	public void shutdown() {
		try {
			if (agent != null) {
				agent.stop();
			}
			if (httpServer != null) {
				httpServer.stop();
			}
			if (httpClient != null) {
				httpClient.stop();
			}
			if (bulkHttpClient != null) {
				bulkHttpClient.stop();
			}
			if (basLogic != null) {
				basLogic.stop();
			}
		}
		catch (Exception e) {
			LOG.warn(e.getMessage());
		}
		deviceManager.shutDown();
		ledController.shutDown();
	}

	private final Runnable resetTask = this::factoryReset;

	/**
	 * Starts the 5-second factory-reset timer when RESET goes down; pressing other buttons does
	 * nothing.
	 */
	@Override
	public void buttonPressed(Button button) {
		if (button == Button.RESET) {
			resetTaskFuture = executor.schedule(resetTask, FACTORY_RESET_BUTTON_HOLD_SECS, TimeUnit.SECONDS);
		}
	}

	@Override
	public void buttonReleased(Button button) {
		// Releasing RESET before 5 seconds cancels the reset. cancel(false) does not interrupt a
		// reset that has already begun.
		if (button == Button.RESET) {
			if (resetTaskFuture != null) {
				resetTaskFuture.cancel(false);
				resetTaskFuture = null;
			}
		}
	}

	@Override
	public String getDid() {
		return did;
	}

	public String getAgentId() {
		return ExternalAgentType.dock_controller + "-" + did;
	}

	@Override
	public String getShortId() {
		// The configured short id, or the serial number in open mode.
		return isConfigured() ? configuration.getShortId() : serialNumber;
	}

	@Override
	public String getHardwareRevision() {
		return hardwareRevision;
	}

	public String getUpgradeHwRev() {
		// Removes the "icb_" prefix that init added; hardwareRevision must be set.
		return hardwareRevision.substring(HARDWARE_PREFIX.length());
	}

	@Override
	public String getMacAddress() {
		return macAddress;
	}

	public enum UpgradeScheme {
		dock_controller, dock_platform, none
	};

	/**
	 * Matches the unprefixed hardware revision: "a20-olinuxino-micro" or an "e048" prefix gives
	 * dock_controller, and "e082", "e083" or "e085" gives dock_platform. Anything else is logged
	 * and gives none, which upgradeFirmware refuses.
	 */
	public UpgradeScheme getUpgradeScheme() {
		String hwrev = getUpgradeHwRev();
		if (hwrev.equals("a20-olinuxino-micro") || hwrev.startsWith("e048")) {
			return UpgradeScheme.dock_controller;
		}
		else if (hwrev.startsWith("e082") || hwrev.startsWith("e083") || hwrev.startsWith("e085")) {
			return UpgradeScheme.dock_platform;
		}
		else {
			LOG.error("No upgrade scheme for hwrev: %s", hwrev);
			return UpgradeScheme.none;
		}
	}

	@Override
	public List<String> getUpgradeExtraHwRevs() {
		return upgradeExtraHwRevs == null ? Collections.emptyList() : upgradeExtraHwRevs;
	}

	public String getUpgradeCpu() {
		return cpu;
	}

	public String getUpgradeArch() {
		return arch;
	}

	@Override
	public Long getMaxUpload_bps() {
		String hwRev = hardwareRevision.substring(HARDWARE_PREFIX.length());
		if (hwRev.startsWith("e048")) {
			return 360_000_000L;
		}
		else if (hwRev.startsWith("e082") || hwRev.startsWith("e083") || hwRev.startsWith("e085")) {
			return 1000_000_000L;
		}
		else {
			return 100_000_000L;
		}
	}

	@Override
	public String getSvnUrlTail() {
		return version;
	}

	@Override
	public String getImgUuid() {
		return imgUuid;
	}

	@Override
	public DockControllerConfiguration getConfig() {
		return configuration;
	}

	public DockControllerBasConfiguration getBasConfig() {
		return basConfiguration;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	public boolean isConfigured() {
		return configuration != null;
	}

	public String getMode() {
		return isConfigured() ? "ASSOCIATED" : "OPEN";
	}

	public String getNetworkType() {
		return isConfigured() ? configuration.getNetworkType() : "DHCP";
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public boolean runNetworkDiscovery() {
		return !isConfigured();
	}

	public boolean disableConfiguration() {
		return isConfigured();
	}

	/**
	 * A configured unit first has its networkd syntax prepared, then the init command for its
	 * scheme runs. The dock_controller path kicks the watchdog periodically with 600 first. The
	 * restart is marked as expected even when the scheme is unsupported.
	 */
	public void upgradeFirmware(Path dir) throws IOException, InterruptedException {
		LOG.info("Initiating firmware upgrade");
		if (isConfigured()) {
			// Upgrade any encountered legacy configuration.
			upgradePrepareConfig();
		}
		switch (getUpgradeScheme()) {
			case dock_controller:
				watchdog.kickPeriodically("firmware-upgrade", 600);
				OsUtil.runCmd(ProcessCommand.noArgs(DC_FIRMWARE_UPGRADE_INIT_CMD));
				break;
			case dock_platform:
				OsUtil.runCmd(ProcessCommand.withArgs(DP_FIRMWARE_UPGRADE_INIT_CMD, "--apply", dir.toString()));
				break;
			default:
				LOG.error("Upgrade unsupported");
				break;
		}
		watchdog.expectRestart("firmware-upgrade-reboot");
	}

	/**
	 * Streams journalctl output with precise timestamps into one zip entry named "journal.txt",
	 * passing it through the CR/NL filter. Errors are logged and may leave the zip partial.
	 */
	public void writeLogsToOutputStream(OutputStream os) {
		final ProcessCommand cmd = ProcessCommand.withArgs("/bin/journalctl", "-o", "short-precise");
		try (ZipOutputStream out = new ZipOutputStream(os)) {
			final ProcessUtils.FilterFactory[] stdoutFilters = { ZipEntryOutputStream.redirectFactory(out, "journal.txt"), CrNlOutputStream.factory() };
			ProcessUtils.execForeground(cmd, stdoutFilters, null, true, true);
			out.closeEntry();
		}
		catch (IOException | InterruptedException e) {
			LOG.error(e, "Failed to create log file.");
		}
	}

	@Override
	public void agentConnected() {
		// Successfully connected: Reset restarts
		try {
			Files.deleteIfExists(RESTARTS_FILE);
			sendBasStatus();
		}
		catch(IOException e) {
			// Ignore
		}
		ledController.setConnected(true);
	}

	private void logIpInformation() {
		final ProcessCommand cmd = ProcessCommand.noArgs("/usr/bin/pss-log-ipinfo.sh");
		try {
			OsUtil.runCmd(cmd);
		}
		catch (InterruptedException | IOException e) {
			LOG.info("Failed to log ip information: %s", e.getMessage());
		}
	}

	@Override
	public void agentConnectionFailed() {
		logIpInformation();
	}

	@Override
	public void agentDisconnected() {
		ledController.setConnected(false);
	}

	/**
	 * Requires the agent; these RFID calls are used by the RTA switching paths.
	 */
	void enableRfid() {
		agent.enableRfid();
	}

	void setRfidScanningEnabled(boolean enabled) {
		agent.setRfidScanningEnabled(enabled);
	}

	/**
	 * Acts only when BAS logic is ready and not already active. A pending deactivation is
	 * cancelled and Apache is stopped before RTA activates, and deactivateBas starts Apache again
	 * later.
	 */
	synchronized void enableBasMode() {
		if (basLogic != null && basLogic.isReady() && !basLogic.isActive()) {
			clearDisableBasTask(true);
			stopApache();
			LOG.info("Activating RTA");
			basLogic.activate();

			ledController.setRta(true);
			PlatformUtil.startRTA();
		}
	}

	/**
	 * Cancels a scheduled deactivation. If the RFID-off task was also scheduled, scanning is
	 * switched back on whether or not that task had already run. Nothing happens when no
	 * deactivation is pending.
	 */
	synchronized void clearDisableBasTask(boolean log) {
		if (disableBasTask != null) {
			if (log) {
				LOG.info("Cancelling disable of RTA mode");
			}
			if (disableRfidScanTask != null) {
				disableRfidScanTask.cancel(true);
				disableRfidScanTask = null;
				setRfidScanningEnabled(true);
			}
			disableBasTask.cancel(false);
			disableBasTask = null;
		}
	}

	// Schedule RTA deactivation after the timeout, and disabling of RFID
	// scanning 30 seconds before that, unless both tasks are cancelled by
	// clearDisableBasTask.
	public synchronized void disableBasMode() {
		try {
			if (basLogic != null && basLogic.isActive()) {
				updateBasState(DockControllerBasState.Active, true);
				if (disableBasTask == null) {
					final int timeToWaitToResumeFromBasModeSecs = getTimeToWaitToResumeFromBasModeSecs();
					LOG.info("RTA mode will remain active for %s seconds. RFID scanning will remain active for %s seconds.", timeToWaitToResumeFromBasModeSecs, timeToWaitToResumeFromBasModeSecs - 30);
					disableBasTask = executor.schedule(this::deactivateBas, timeToWaitToResumeFromBasModeSecs, TimeUnit.SECONDS);
					disableRfidScanTask = executor.schedule(() -> {
						setRfidScanningEnabled(false);
					}, (timeToWaitToResumeFromBasModeSecs - 30), TimeUnit.SECONDS);
				}
			}
		}
		catch (Throwable e) {
			LOG.error(e, "Error disabling RTA");
		}
	}

	/**
	 * Whatever happens in the RTA shutdown, the finally block turns RFID back on and starts Apache
	 * again. Clearing the task reference also resets isWaitingForRunningRtaToStop.
	 */
	public void deactivateBas() {
		try {
			LOG.info("Deactivating RTA");
			basLogic.deactivate();
			ledController.setRta(false);
			PlatformUtil.stopRTA();
			clearDisableBasTask(false);
		}
		catch(Throwable e) {
			LOG.error(e, "RTA deactivation error.");
		}
		finally {
			enableRfid();
			startApache();
		}
	}

	/**
	 * Device forwarding is enabled unless the configuration explicitly sets allowDeviceForwarding
	 * to false; open mode ignores the event.
	 */
	public void legacyDeviceDetected() {
		if (!isConfigured()) {
			return;
		}
		SecurityOptions security = configuration.getSecurity();
		if (security == null ||
				security.allowDeviceForwarding == null || security.allowDeviceForwarding) {
			Pssifd.configure(true);
		}
	}

	/**
	 * Restores the Pssifd defaults once the last device leaves, but only in configured mode.
	 */
	public void lastPssDeviceDisconnected() {
		if (!isConfigured()) {
			return;
		}
		Pssifd.restoreDefaults();
	}

	public void stopApache() {
		try {
			Systemd.stopUnit("apache2.service");
		}
		catch (IOException | InterruptedException e) {
			LOG.error(e, "Failed to stop apache");
		}
	}

	public void startApache() {
		try {
			Systemd.startUnit("apache2.service");
		}
		catch (IOException | InterruptedException e) {
			LOG.error(e, "Failed to start apache");
		}
	}

	@Override
	public BasLogic getBasLogic() {
		return basLogic;
	}

	@Override
	public void updateBasConfiguration(DockControllerBasConfiguration config) {
		if (writeBasConfiguration(config)) {
			deleteBasBootstrapConfig();
			LOG.info("RTA configuration updated. Restarting service.");
			executor.schedule(this::restart, 3, TimeUnit.SECONDS);
			agent.setRestartFlag();
		}
		else {
			LOG.error("Failed to write RTA configuration");
		}
	}

	@Override
	public void updateBasState(DockControllerBasState newRtaState, boolean forceUpdate) {
		if ((basState != newRtaState && basState != DockControllerBasState.AuthFailed) || forceUpdate) {
			basState = newRtaState;
			sendBasStatus();
		}
	}

	@Override
	public DockControllerBasState getBasState() {
		return basState;
	}

	/**
	 * Skipped without an agent or while it restarts, so state changes in that window are not sent
	 * until the next update.
	 */
	private void sendBasStatus() {
		if (agent != null && !agent.isRestarting()) {
			agent.getClient().updateBasStatus(basState);
		}
	}

	public boolean hasBasBootstrapConfig() {
		return basBootstrapConfig != null;
	}

	public boolean hasBasConfiguration() {
		return basConfiguration != null;
	}

	public DockControllerBasConfiguration getBasBootstrapConfig() {
		return basBootstrapConfig;
	}

	/**
	 * The ACS policy decides connectors only at startup in startHttpServer. A changed policy
	 * therefore reboots the box, whether or not the write succeeded. Settings that could not be
	 * read at start count as an unset policy. Answers whether the new settings were saved.
	 */
	public boolean updateSettings(DockControllerSettingsAdto newSettings) {
		AcsConnectorPolicy oldPolicy = this.settings != null ? this.settings.acsConnectorPolicy : null;
		boolean rebootRequired = oldPolicy != newSettings.acsConnectorPolicy;
		boolean saved = writeSettings(newSettings);
		if (saved) {
			LOG.info("Updated DC settings");
			this.settings = newSettings;
		}
		if (rebootRequired) {
			LOG.info("Rebooting due to incompatible settings change: %s -> %s", oldPolicy, newSettings.acsConnectorPolicy);
			reboot();
		}
		return saved;
	}

	/**
	 * Synchronized with other writers; writes the keygen copy first and deletes the legacy file
	 * only after that succeeds.
	 */
	synchronized boolean writeSettings(DockControllerSettingsAdto settings) {
		try {
			writeEncryptedFile(DC_SETTINGS_FILE, gson.toJson(settings));
			FileUtil.deleteIfExists(fileForMode(DC_SETTINGS_FILE, EncryptionMode.legacy));
			return true;
		}
		catch (Throwable e) {
			LOG.error(e, "Failed to save DC settings");
			return false;
		}
	}

	/**
	 * A missing file gives defaults. A legacy copy is rewritten as keygen. A read or parse failure
	 * leaves settings as they were, which is null during init.
	 */
	private void readSettings() {
		try {
			final InputStream settingsStream = chooseEncryptionInputStream(DC_SETTINGS_FILE);
			if (settingsStream != null) {
				try (InputStreamReader reader = new InputStreamReader(settingsStream, StandardCharsets.UTF_8)) {
					settings = gson.fromJson(reader, DockControllerSettingsAdto.class);
				}
				// Upgrade on initial read
				if (Files.exists(fileForMode(DC_SETTINGS_FILE, EncryptionMode.legacy))) {
					writeSettings(settings);
				}
			}
			else {
				settings = DockControllerSettingsAdto.defaultSettings();
			}
		}
		catch (Throwable e) {
			LOG.error(e, "Failed to read DC settings");
		}
	}

	public DockControllerSettingsAdto getDockControllerSettings() {
		return settings;
	}

	/**
	 * With RTA ready and switchToBasModeTimeout 10 (minutes), this gives 10 × 60 / 2 = 300 s.
	 * Otherwise it is 120 s.
	 */
	public int getMaxConnectTimeSecs() {
		if (basLogic != null && basLogic.isJarAndConfigReady() && settings != null) {
			return settings.switchToBasModeTimeout * 60 / 2;
		}
		return 120;
	}

	/**
	 * Minutes turned into seconds, for example 5 gives 300. It is 0 when BAS logic is not ready or
	 * the settings are missing.
	 */
	public int getTimeToWaitToResumeFromBasModeSecs() {
		if (basLogic != null && basLogic.isReady() && settings != null) {
			return settings.switchToVmModeTimeout * 60;
		}
		return 0;
	}


	@Override
	public boolean isBasActive() {
		return basLogic != null && basLogic.isActive();
	}

	@Override
	public void setConnectionInfo(ConnectionInfo bundle) {
		fetchedConnectionInfo = bundle;
	}

	@Override
	public ConnectionInfo getConnectionInfo() {
		return fetchedConnectionInfo;
	}

	/**
	 * Deletes both RTA config files. BAS logic, when present, removes its own data; otherwise only
	 * the sync storage config data is removed.
	 */
	public void removeBasConfigurationFiles() {
		deleteBasBootstrapConfig();
		deleteBasConfiguration();
		if (basLogic != null) {
			basLogic.deleteData();
		}
		else {
			new BasSyncStorageUtil().deleteConfigData();
		}
	}

	private synchronized void setDockControllerClientCertificate(DockControllerClientCertificate dockControllerClientCertificate) {
		this.dockControllerClientCertificate = dockControllerClientCertificate;
	}

	public synchronized DockControllerClientCertificate getDockControllerClientCertificate() {
		return dockControllerClientCertificate;
	}

	boolean hasRfidConfig() {
		return rfidConfig != null;
	}

	/**
	 * Stores the keystore encrypted in keygen form. The agent receives the new store and the
	 * in-memory certificate is refreshed only after the file is written. Any failure returns
	 * false.
	 */
	@Override
	public boolean writeClientCertificate(KeyStore clientCertificateStore) {
		Path file = fileForMode(CLIENT_CERTIFICATE_P12_FILE, EncryptionMode.keygen);
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (OutputStream outputStream = getKeyGenEncryptedOutputStream(baos)) {
				clientCertificateStore.store(outputStream, "".toCharArray());
			}
			FileUtil.atomicWrite(file, baos.toByteArray());
			agent.updatedClientCertificate(clientCertificateStore);
			updateClientCertificate(clientCertificateStore);
		}
		catch (Throwable e) {
			LOG.error(e, "Failed to save client certificate");
			return false;
		}
		return true;
	}

	/**
	 * Reads the "client" alias. If it is missing, the current certificate is kept. If present, a
	 * new holder with its thumbprint and PEM replaces the old one under the lock.
	 */
	private void updateClientCertificate(KeyStore clientCertificateStore) {
		try {
			X509Certificate cert = (X509Certificate) clientCertificateStore.getCertificate("client");
			if (cert != null) {
				DockControllerClientCertificate dcClientCert = new DockControllerClientCertificate(
					clientCertificateStore, CertificateUtil.createThumbprint(cert.getEncoded()), CertificateUtil.certToPem(cert));
				setDockControllerClientCertificate(dcClientCert);
				LOG.info("Read client certificate with thumbprint: %s", dcClientCert.thumbprint());
			}
		}
		catch (GeneralSecurityException e) {
			LOG.error(e, "Failed to read client certificate from KeyStore");
		}
	}

	/**
	 * Loads a PKCS12 store through the usual keygen-or-legacy choice. A missing file is only
	 * logged, and any failure leaves the certificate unset, so clients start without one.
	 */
	private void readClientCertificate() {
		try (InputStream inputStream = chooseEncryptionInputStream(CLIENT_CERTIFICATE_P12_FILE)) {
			if (inputStream != null) {
				byte[] bytes = inputStream.readAllBytes();
				KeyStore localClientCertificate = KeyStore.getInstance("PKCS12");
				localClientCertificate.load(new ByteArrayInputStream(bytes), "".toCharArray());
				updateClientCertificate(localClientCertificate);
			} else {
				LOG.info("No client certificate on disk");
			}
		} catch (Throwable e) {
			LOG.error(e, "Failed to read client certificate");
		}
	}
}
