/*
 * Runs an embedded Jetty HTTP server for the dock controller. The constructor records its
 * collaborators, builds one connector per supplied connector description and a handler list, and
 * start() then opens the ports and reports the ports actually bound. Requests go to
 * DockControllerHandler, which dispatches on HTTP method and path. Its handlers read JSON bodies
 * with a shared Gson, query the dock controller or DeviceManager, and write a status or a JSON
 * reply. Disruptive actions such as reboot, factory reset or upgrade are queued on the shared
 * ScheduledExecutorService after a delay instead of running on the request thread. In device mode
 * a WebSocket servlet context is appended after the dock handler and receives whatever that
 * handler leaves unhandled.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.devagent.DevagentOpenRequestAdto;
import com.albenex.pss.discovery.devagent.DevagentOpenResponseAdto;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.device.PssDevice;
import com.albenex.pss.discovery.device.PssDevicesUpdateAdto;
import com.albenex.pss.discovery.emapi.EmapiOpenRequestAdto;
import com.albenex.pss.discovery.emapi.EmapiOpenResponseAdto;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.DeviceVmelConfiguration;
import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.discovery.external_agent.websocket.DeviceWebSocketServlet;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.InstantToTimestampTypeAdapter;
import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.dock.platform.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pss.org.eclipse.jetty.server.Connector;
import pss.org.eclipse.jetty.server.Handler;
import pss.org.eclipse.jetty.server.HttpConfiguration;
import pss.org.eclipse.jetty.server.HttpConnectionFactory;
import pss.org.eclipse.jetty.server.Request;
import pss.org.eclipse.jetty.server.SecureRequestCustomizer;
import pss.org.eclipse.jetty.server.Server;
import pss.org.eclipse.jetty.server.ServerConnector;
import pss.org.eclipse.jetty.server.handler.AbstractHandler;
import pss.org.eclipse.jetty.server.handler.HandlerList;
import pss.org.eclipse.jetty.servlet.ServletContextHandler;
import pss.org.eclipse.jetty.servlet.ServletHolder;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;
import pss.org.eclipse.jetty.util.thread.QueuedThreadPool;
import pss.org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

/**
 * Dock controller HTTP server class
 */
public class DockControllerHttpServer {
    /**
     * log instance
     */
    private static Log LOG = Log.makeLog();
    /**
     * Path of the device WebSocket servlet, which is mounted only in device mode.
     */
    private static final String DEVICE_WEBSOCKET_URL = "/devices/websocket";
    private static final String STARTUP_LOG_URL = "/startuplog";
    private static final String NETINFO_LOG_URL = "/netinfo";
    /**
     * Command run for GET /netinfo; since it has no directory part, ProcessBuilder looks it up on
     * the process PATH.
     */
    private static final String PSS_NETINFO_CMD = "pss-netinfo.sh";

    /**
     * Shared with the WebSocket servlet and used by scheduleTask for delayed actions; stop() does
     * not shut it down.
     */
    private final ScheduledExecutorService executor;

    /**
     * Created by init during construction; start and stop act on it.
     */
    private Server server;

    /**
     * May be null, in which case deviceMode is true and /configure is skipped, while the open and
     * mass-storage handlers check for null directly.
     */
    private final IntelligentChargerBaseImpl dockController;

    /**
     * True when there is no dock controller or its configuration is disabled; it decides the bind
     * address, whether /configure is served and whether the WebSocket context is added.
     */
    private final boolean deviceMode;

    /**
     * Gson target for POST /mass_storage_logging bodies; the lowercase enum constants must match
     * the JSON status strings exactly.
     */
    public static class MassStorageLoggingStatus {
	public LoggingStatus status;
	public enum LoggingStatus {
	    started, stopped, unplugged
	};
    }

    /**
     * Constructor input: the insecure-ACS flag and the connectors to try to create, in list order.
     */
    public record ServerCreateInfo(boolean disableInsecureAcs, List<ServerConnectorCreateInfo> serverConnectorCreateInfos) {}

    /**
     * A null port leaves Jetty's default port in place, and a null supplier gives a plain HTTP
     * connector instead of TLS.
     */
    public record ServerConnectorCreateInfo(
	    String name,
	    Integer port,
	    Callable<SslContextFactory.Server> secureContextFactorySupplier
	    ) {

	/**
	 * Helper method to safely call the secure context factory supplier.
	 *
	 * @return secure context factory if supplied, otherwise null.
	 * @throws Exception if underlying supplier happens to do so
	 */
	SslContextFactory.Server safeGetSecureContextFactory() throws Exception {
	    return secureContextFactorySupplier != null ? secureContextFactorySupplier.call() : null;
	}
    }

    /**
     * Optional source for GET /startuplog; when null, that request is answered with 204.
     */
    private final ByteArrayProvider startupLogProvider;

    /**
     * When true, POST /devagent/open is served only for TLS requests.
     */
    private final boolean disableInsecureAcs;

    /**
     * Registers the PssDevice and Instant adapters so those types go through the custom adapters;
     * every request thread shares this instance.
     */
    private final Gson gson;

    /**
     * Returned by start(); port is the locally bound port, so an ephemeral connector reports its
     * real number.
     */
    public record ServerConnectorDescriptor(String name, int port) {}

    /**
     * Jetty handler for the dock controller's REST endpoints; any request it does not mark handled
     * passes on to the next handler in the server's HandlerList.
     */
    class DockControllerHandler extends AbstractHandler {
	void handlePost(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
	    // Unknown POST paths fall out of the switch without being marked handled.
	    switch(target) {
	    case "/configure":
		// In device mode /configure is left unhandled rather than refused with a status.
		if (!deviceMode) {
		    doConfigure(baseRequest, request, response);
		}
		break;
	    case "/mass_storage_logging":
		if (dockController != null) {
		    doMassStorageLogging(baseRequest, request, response);
		}
		break;
	    case "/devagent/open":
		LOG.info("received devagent open request %s %s", disableInsecureAcs, request.isSecure());
		// With insecure ACS disabled, a non-TLS request is not handled here at all, so it goes to
		// later handlers or to Jetty's default response.
		if (!disableInsecureAcs || request.isSecure()) {
		    doDevAgentOpen(baseRequest, request, response);
		}
		break;
	    case "/emapi/open":
		doEmapiOpen(baseRequest, request, response);
		break;
	    case "/dock_platform_change_request":
		doDockChangeRequest(baseRequest, request, response);
		break;
	    }
	}
	void doDevAgentOpen(Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
	    // Without a configured dock controller, every open request gets 403.
	    if (dockController != null && dockController.isConfigured()) {
		// Separates client faults from reply failures: bad JSON, an unknown did, a device without
		// an interface IP, or a null body making openReq.did throw all give 400. A failure while
		// building the reply gives 500.
		boolean requestOk = false;
		try {
		    DevagentOpenRequestAdto openReq = gson.fromJson(request.getReader(), DevagentOpenRequestAdto.class);
		    String did = openReq.did;
		    PssDevice device = deviceManager.findPssDevice(did);
		    if (device == null) {
			throw new IOException("devagent open request for unknown did: " + did);
		    }
		    InetAddress interfaceIpAddress = device.getInterfaceIpAddress();
		    if (interfaceIpAddress == null) {
			throw new IOException("devagent open request for device with unknown interface IP: " + did);
		    }
		    // Set before writing, so any later exception maps to 500.
		    requestOk = true;
		    response.setStatus(HttpServletResponse.SC_OK);
		    response.setHeader("Content-Type", "application/json");
		    // Closing the writer flushes the JSON and closes the response stream.
		    try (OutputStreamWriter rspWriter = new OutputStreamWriter(response.getOutputStream(),
													StandardCharsets.UTF_8)){
			AgentConfiguration agentConfiguration = dockController.getConfig().getAgentConfiguration();
			DevagentOpenResponseAdto openRsp = new DevagentOpenResponseAdto();
			// The device is told to connect to its interface address on the dock's devagent proxy
			// port.
			openRsp.connectHost = interfaceIpAddress.getHostAddress();
			openRsp.connectPort = dockController.getDevagentProxyServerPort();
			openRsp.serverHost = agentConfiguration.getApiHost();
			openRsp.serverPort = agentConfiguration.getApiPortNumber();
			// SSL to the API server is advertised only when BAS is inactive and the agent
			// configuration enables it; for example, BAS active with apiSsl true still yields
			// false.
			openRsp.ssl = !dockController.isBasActive() && agentConfiguration.getApiSsl();
			openRsp.apiKey = agentConfiguration.getApiKey();
			openRsp.apiSecret = agentConfiguration.getApiSecret();
			openRsp.dockController = DockControllerLocationAdto.create(dockController);
			// The proxy is marked permissive exactly when BAS is inactive.
			openRsp.permissiveProxy = !dockController.isBasActive();
			openRsp.connectionInfo = dockController.getConnectionInfo();
			gson.toJson(openRsp, DevagentOpenResponseAdto.class, rspWriter);
		    }
		} catch (Throwable e) {
		    LOG.error(e);
		    response.setStatus(requestOk ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR
									: HttpServletResponse.SC_BAD_REQUEST);
		}
		baseRequest.setHandled(true);
	    } else {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		baseRequest.setHandled(true);
	    }
	}

	void doEmapiOpen(Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
	    // Uses the same gating, validation and 400/500 split as doDevAgentOpen, but the reply
	    // carries the device VMEL server settings.
	    if (dockController != null && dockController.isConfigured()) {
		boolean requestOk = false;
		try {
		    EmapiOpenRequestAdto openReq = gson.fromJson(request.getReader(), EmapiOpenRequestAdto.class);
		    String did = openReq.did;
		    PssDevice device = deviceManager.findPssDevice(did);
		    if (device == null) {
			throw new IOException("emapi open request for unknown did: " + did);
		    }
		    InetAddress interfaceIpAddress = device.getInterfaceIpAddress();
		    if (interfaceIpAddress == null) {
			throw new IOException("emapi open request for device with unknown interface IP: " + did);
		    }
		    requestOk = true;
		    response.setStatus(HttpServletResponse.SC_OK);
		    response.setHeader("Content-Type", "application/json");
		    try (OutputStreamWriter rspWriter = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8)) {
			DeviceVmelConfiguration deviceVmelConfiguration = dockController.getConfig().getDeviceVmelConfiguration();
			EmapiOpenResponseAdto openRsp = new EmapiOpenResponseAdto();
			openRsp.connectHost = interfaceIpAddress.getHostAddress();
			// Reuses the devagent proxy port as the connect port.
			openRsp.connectPort = dockController.getDevagentProxyServerPort();
			openRsp.server_url_type = deviceVmelConfiguration.getServerUrlType();
			openRsp.server_primary_url = deviceVmelConfiguration.getServerPrimaryUrl();
			openRsp.server_secondary_url = deviceVmelConfiguration.getServerSecondaryUrl();
			openRsp.server_port = deviceVmelConfiguration.getServerPort();
			openRsp.tenant_id = deviceVmelConfiguration.getTenantId();
			openRsp.room_description = deviceVmelConfiguration.getRoomDescription();
			openRsp.station_id = deviceVmelConfiguration.getStationId();
			gson.toJson(openRsp, EmapiOpenResponseAdto.class, rspWriter);
		    }
		} catch (Throwable e) {
		    LOG.error(e);
		    response.setStatus(requestOk ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR
									: HttpServletResponse.SC_BAD_REQUEST);
		}
		baseRequest.setHandled(true);
	    } else {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		baseRequest.setHandled(true);
	    }
	}

	void doMassStorageLogging(Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
	    try {
		// Gson leaves status null when the field is missing or its value names no enum constant,
		// and that case falls to the final else and a 400.
		final MassStorageLoggingStatus massStorageLogging = gson.fromJson(request.getReader(), MassStorageLoggingStatus.class);
		if (massStorageLogging == null) {
		    throw new IOException("Missing mass storage logging status");
		}
		// started and unplugged act at once on the request thread, while stopped turns logging off
		// 2 seconds later on the executor.
		if (massStorageLogging.status==MassStorageLoggingStatus.LoggingStatus.started) {
		    dockController.setMassStorageLogging(true);
		} else if (massStorageLogging.status==MassStorageLoggingStatus.LoggingStatus.stopped) {
		    /*
		     * Stop logging after a short delay
		     */
		    scheduleTask(() -> dockController.setMassStorageLogging(false), 2);
		} else if (massStorageLogging.status==MassStorageLoggingStatus.LoggingStatus.unplugged) {
		    dockController.massStorageUnplugged();
		} else {
		    // handled is set before returning because the shared setHandled call below is skipped.
		    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		    baseRequest.setHandled(true);
		    return;
		}
		response.setStatus(HttpServletResponse.SC_OK);
	    } catch (JsonSyntaxException | JsonIOException | IOException e) {
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	    }
	    baseRequest.setHandled(true);
	}
	void doConfigure(Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
	    // Re-checked on every request, while deviceMode was fixed at construction; a refusal
	    // returns 403 before the body is read.
	    if (dockController.disableConfiguration()) {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		baseRequest.setHandled(true);
		return;
	    }
	    try {
		DockControllerConfiguration config = gson.fromJson(request.getReader(), DockControllerConfiguration.class);
		if (dockController.writeConfiguration(config)) {
		    response.setStatus(HttpServletResponse.SC_OK);
		    // Only a successful write schedules the reboot, 3 seconds out, so this handler can
		    // finish and send its 200 before the reboot runs.
		    scheduleTask(dockController::reboot, 3);
		} else {
		    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	    } catch (Throwable e) {
		LOG.error(e);
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }
	    baseRequest.setHandled(true);
	}
	void doDockChangeRequest(Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
	    try {
		DockChangeRequest changeRequest = gson.fromJson(request.getReader(), DockChangeRequest.class);
		if (changeRequest == null) {
		    throw new IllegalArgumentException("Missing change request data");
		}
		// A request for another serial number is still acknowledged with 200 but only logged.
		if (StringUtil.areEqual(changeRequest.serial, dockController.getSerialNumber())) {
		    // A null action makes the String switch throw NullPointerException, which the
		    // Throwable catch reports as 500; an unknown action gives 400.
		    switch (changeRequest.action) {
		    case "factory-reset":
			scheduleTask(dockController::factoryReset, 3);
			break;
		    case "upgrade":
			// The lambda captures the parsed request, so the upgrade task receives its data when
			// it runs 3 seconds later.
			scheduleTask(() -> dockController.upgradeFirmwareFromVMEL(changeRequest), 3);
			break;
		    default:
			throw new UnsupportedOperationException("Unknown change request action: " + changeRequest.action);
		    };
		    response.setStatus(HttpServletResponse.SC_OK);
		    LOG.info("Change request successfully received : %s", changeRequest.action);
		} else {
		    response.setStatus(HttpServletResponse.SC_OK);
		    LOG.info("Ignoring change request for device : %s", changeRequest.serial);
		}
	    } catch (IllegalArgumentException | JsonSyntaxException | JsonIOException | UnsupportedOperationException e) {
		LOG.error(e);
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	    } catch (Throwable e) {
		LOG.error(e);
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }
	    baseRequest.setHandled(true);
	}
	void handlePut(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
	    // Only /update is handled; other PUT paths are left for later handlers.
	    if ("/update".equals(target)) {
		try {
		    PssDevicesUpdateAdto adto = gson.fromJson(request.getReader(), PssDevicesUpdateAdto.class);
		    deviceManager.updatePssDevices(adto);
		    response.setStatus(HttpServletResponse.SC_OK);
		} catch (IOException | JsonSyntaxException | JsonIOException e) {
		    LOG.error(e);
		    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		baseRequest.setHandled(true);
	    }
	}
	void handleGet(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
	    if (StringUtil.areEqual(STARTUP_LOG_URL, target)) {
		// A missing provider, or one with no bytes, yields 204 with no body.
		if (startupLogProvider == null || !startupLogProvider.bytesAvailable()) {
		    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		    baseRequest.setHandled(true);
		    return;
		}
		try (OutputStream os = response.getOutputStream()) {
		    os.write(startupLogProvider.getBytes());
		    response.setStatus(HttpServletResponse.SC_OK);
		} catch (IOException e) {
		    // A write failure is only logged; the request is still marked handled below.
		    LOG.error(e);
		}
		baseRequest.setHandled(true);
	    } else if (StringUtil.areEqual(NETINFO_LOG_URL, target)) {
		try {
		    ProcessBuilder builder = new ProcessBuilder();
		    builder.command(PSS_NETINFO_CMD);
		    // stderr is merged into stdout, so the client receives both in one stream.
		    builder.redirectErrorStream(true);
		    Process process = builder.start();
		    // Output is capped at 4096 bytes. For example, reads of 3000 and then 2000 bytes give
		    // a total of 5000, so count is cut by 904 to 1096, 4096 bytes go out, and the loop
		    // stops.
		    int total = 0;
		    byte[] buffer = new byte[4096];
		    try (OutputStream os = response.getOutputStream()) {
			try (InputStream is = process.getInputStream()) {
			    int count;
			    while (total < 4096 && (count = is.read(buffer)) != -1) {
				total += count;
				if (total > 4096) {
				    count -= total - 4096;
				}
				os.write(buffer, 0, count);
			    }
			    response.setStatus(HttpServletResponse.SC_OK);
			}
		    }
		} catch (IOException e) {
		    // Failure to start the command or to copy its output is only logged; the request is
		    // still marked handled.
		    LOG.error(e, "Error getting netinfo");
		}
		baseRequest.setHandled(true);
	    }
	}
	/**
	 * Logs the request URL's host, the method, the target and the protocol, then dispatches on the
	 * method; methods other than PUT, POST and GET are never marked handled here.
	 */
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
	    throws IOException {
	    /*
	     * Show basic debug info and requested ACS URL
	     */
	    LOG.debug(new URL(request.getRequestURL().toString()).getHost() + ": " +
		request.getMethod() + " " + target + " " + request.getProtocol());
	    if ("PUT".equals(request.getMethod())) {
		handlePut(target, baseRequest, request, response);
	    } else if ("POST".equals(request.getMethod())) {
		handlePost(target, baseRequest, request, response);
	    } else if ("GET".equals(request.getMethod())) {
		handleGet(target, baseRequest, request, response);
	    }
	}
    }

    private final DeviceManager deviceManager;

    /**
     * Package-visible factory for the dock handler, called by init.
     */
    Handler createDockControllerHandler() {
	return new DockControllerHandler();
    }

    /**
     * Builds a session-enabled servlet context at / holding the device WebSocket servlet. The
     * Jetty WebSocket initializer must configure the context before the servlet can upgrade
     * connections, and the null argument adds no extra container configuration.
     */
    @SuppressWarnings("deprecation")
    private Handler createDeviceHandler(DeviceManager deviceManager, ScheduledExecutorService executor) {
	final ServletContextHandler servletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
	servletHandler.setContextPath("/");
	servletHandler.addServlet(new ServletHolder(new DeviceWebSocketServlet(deviceManager, executor)), DEVICE_WEBSOCKET_URL);
	JettyWebSocketServletContainerInitializer.configure(servletHandler, null);
	return servletHandler;
    }

    /**
     * Constructor
     * @param dockController the dock controller to use (can be null)
     * @param deviceManager the device manager to use
     * @param startupLogProvider the startup log provider (can be null)
     * @param executor the scheduled executor
     * @param serverCreateInfo the configuration for the creation of the server
     * @throws Exception
     */
    public DockControllerHttpServer(
	    IntelligentChargerBaseImpl dockController,
	    DeviceManager deviceManager,
	    ByteArrayProvider startupLogProvider,
	    ScheduledExecutorService executor,
	    ServerCreateInfo serverCreateInfo) throws Exception {
	this.dockController = dockController;
	this.deviceManager = deviceManager;
	this.executor = executor;
	this.startupLogProvider = startupLogProvider;
	this.disableInsecureAcs = serverCreateInfo.disableInsecureAcs;
	if (serverCreateInfo.disableInsecureAcs) {
	    LOG.info("Disabling insecure ACS");
	}
	// Must be set before init, which reads it to choose the bind host and the handler list.
	this.deviceMode = dockController == null || dockController.disableConfiguration();
	this.gson = new GsonBuilder()
		.registerTypeAdapter(PssDevice.class, new PssDevice.Adapter())
		.registerTypeAdapter(Instant.class, new InstantToTimestampTypeAdapter())
		.create();
	// Builds the server but opens no ports; start() does that.
	init(serverCreateInfo.serverConnectorCreateInfos);
    }

    private void init(List<ServerConnectorCreateInfo> serverConnectorCreateInfos) throws IOException {

	HttpUtil.initJetty();
	// At most 10 daemon threads, named after this class, serve all connectors, so pool threads
	// never keep the JVM alive.
	QueuedThreadPool threadPool = new QueuedThreadPool();
	threadPool.setDaemon(true);
	threadPool.setName(getClass().getSimpleName());
	threadPool.setMaxThreads(10);
	server = new Server(threadPool);

	Connector[] connectors = createConnectors(serverConnectorCreateInfos);
	server.setConnectors(connectors);

	final HandlerList handlers = new HandlerList();
	handlers.addHandler(createDockControllerHandler());
	// The WebSocket context sits after the dock handler, so it sees only requests that handler
	// left unhandled.
	if (deviceMode) {
	    handlers.addHandler(createDeviceHandler(this.deviceManager, this.executor));
	}
	server.setHandler(handlers);
    }

    private Connector createConnector(String host, ServerConnectorCreateInfo serverConnectorCreateInfo) throws Exception {
	// Exceptions from the supplier propagate to createConnectors, which logs them and skips this
	// connector.
	SslContextFactory.Server secureContextFactory = serverConnectorCreateInfo.safeGetSecureContextFactory();

	// The self-signed certificate names the did, not a host the clients connect by: no SNI host check.
	HttpConfiguration secureConfiguration = new HttpConfiguration();
	secureConfiguration.addCustomizer(new SecureRequestCustomizer(false));
	// A null factory gives a plain HTTP connector; otherwise TLS wraps an HTTP connection factory
	// that uses the customizer above.
	ServerConnector connector = secureContextFactory == null
	    ? new ServerConnector(server)
	    : new ServerConnector(server, secureContextFactory, new HttpConnectionFactory(secureConfiguration));

	connector.setHost(host);
	connector.setName(serverConnectorCreateInfo.name);

	// Without a port, Jetty keeps its default of 0, an ephemeral port known only after start.
	if (serverConnectorCreateInfo.port != null) {
	    connector.setPort(serverConnectorCreateInfo.port);
	}

	return connector;
    }

    private Connector[] createConnectors(List<ServerConnectorCreateInfo> serverConnectorCreateInfos) throws IOException {

	ArrayList<Connector> connectors = new ArrayList<>();
	// Device mode binds the IPv6 wildcard address; other modes bind the IPv4 wildcard address.
	String host = deviceMode ? "::" : "0.0.0.0";

	for (ServerConnectorCreateInfo serverConnectorCreateInfo : serverConnectorCreateInfos) {
	    final String connectorDisplayName;
	    // For example, a connector named https with a null port is logged as "https -
	    // (ephemeral)".
	    Object portDisplayName = serverConnectorCreateInfo.port == null ? "ephemeral" : serverConnectorCreateInfo.port;
	    connectorDisplayName = String.format("%s - (%s)", serverConnectorCreateInfo.name, portDisplayName);
	    try {
		Connector connector = createConnector(host, serverConnectorCreateInfo);
		LOG.info("Adding connector: %s", connectorDisplayName);
		connectors.add(connector);
	    }
	    catch (Exception e) {
		LOG.error(e, "Failed to create connector: %s", connectorDisplayName);
	    }
	}

	// Thrown both for an empty list and when every connector failed.
	if (connectors.isEmpty()) {
	    throw new IOException("No server connectors specified");
	}

	return connectors.toArray(new Connector[0]);
    }

    /**
     * Start server
     * @return list of server descriptors of the running connectors
     * @throws Exception
     */
    public List<ServerConnectorDescriptor> start() throws Exception {
	// Binds the connectors; ephemeral ports are assigned at this point.
	server.start();

	// Connectors that are not ServerConnector are dropped, and getLocalPort reports the bound
	// port, so an ephemeral connector shows its real number.
	return Arrays.stream(server.getConnectors())
	    .filter(ServerConnector.class::isInstance)
	    .map(ServerConnector.class::cast)
	    .map(connector -> new ServerConnectorDescriptor(connector.getName(), connector.getLocalPort()))
	    .toList();
    }

    /**
     * Stop server
     * @throws Exception
     */
    public void stop() throws Exception {
	// Stops only the server; the executor and any tasks already scheduled are untouched.
	server.stop();
    }

    /**
     * Runs the task once on the shared executor after delayInSeconds; used for reboot, factory
     * reset, upgrade and the delayed mass-storage stop.
     */
    void scheduleTask(Runnable runnable, int delayInSeconds) {
	executor.schedule(runnable, delayInSeconds, TimeUnit.SECONDS);
    }
}
