/*
 * Keeps an HTTP session with an agent server and runs the requests made over it. login starts a
 * chain of asynchronous steps: auth, then for a registered agent register, create a feed (HTTP
 * long-poll or WebSocket) and subscribe, ending in CONNECTED. A SessionState machine, guarded by
 * this object's monitor, lets most response handlers drop replies that arrive in the wrong state
 * through checkResponse. Every request is built by newRequest or newBulkRequest and tracked in
 * activeRequests. A fatal error aborts them all, waits for them to finish, then backs off for up
 * to ten seconds before logging in again while wantConnection is set. Once connected, the public
 * methods post status, poll commands, upload and download files, and exchange keys, BAS data and
 * certificates.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.Version;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.bas.Events;
import com.albenex.pss.discovery.bas.adto.DcHashSetAdto;
import com.albenex.pss.discovery.external_agent.command.PollingClientSignCertificateResult;
import com.albenex.pss.discovery.external_agent.dto.CreateFeedRequestAdto;
import com.albenex.pss.discovery.external_agent.dto.CreateFeedResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.CreateFieldTripAdto;
import com.albenex.pss.discovery.external_agent.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceCsrAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentType;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventSetAdto;
import com.albenex.pss.discovery.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.discovery.external_agent.dto.KeyAdto;
import com.albenex.pss.discovery.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.discovery.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.discovery.external_agent.dto.X509CertificateAdto;
import com.albenex.pss.discovery.external_agent.feed.Feed;
import com.albenex.pss.discovery.external_agent.feed.WebSocketFeed;
import com.albenex.pss.discovery.external_agent.security.ConnectionInfo;
import com.albenex.pss.discovery.ssh.json.ClockSync;
import com.albenex.pss.discovery.ssh.json.RegisterResponse;
import com.albenex.pss.discovery.util.DateToTimestampTypeAdapter;
import com.albenex.pss.discovery.util.ExceptionUtil;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.InstantToTimestampTypeAdapter;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;
import com.albenex.pss.discovery.util.json.JsonEnumAdapterFactory;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.dock.platform.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import pss.org.eclipse.jetty.client.api.ContentProvider;
import pss.org.eclipse.jetty.client.api.Request;
import pss.org.eclipse.jetty.client.api.Response;
import pss.org.eclipse.jetty.client.api.Result;
import pss.org.eclipse.jetty.client.util.BufferingResponseListener;
import pss.org.eclipse.jetty.client.util.StringRequestContent;
import pss.org.eclipse.jetty.http.HttpField;
import pss.org.eclipse.jetty.http.HttpFields;
import pss.org.eclipse.jetty.http.HttpMethod;
import pss.org.eclipse.jetty.util.BufferUtil;

public class ExternalAgentPollingClient {
    /**
     * Query parameter names that formBasQueryParams adds to the BAS hash and data request URLs,
     * next to the parameters each caller passes.
     */
    public static final String DC_VERSION_PARAM = "dcVersion";
    public static final String DC_MIN_RTA_VERSION_PARAM = "dcMinRtaVersion";
    public static final String API_VERSION_PARAM = "apiVersion";

    /**
     * Per-instance logger; when an id is given, its messages are prefixed with that id in square
     * brackets.
     */
    private final Log LOG;

    private static final String APPLICATION_JSON = "application/json";
    private static final String APPLICATION_OCTECT_STREAM = "application/octet-stream";
    /**
     * Server paths; newRequest appends each one directly to the base url, so each starts with a
     * slash.
     */
    private static final String AGENT_AUTH_URL = "/api/account/auth";
    private static final String AGENT_SECURE_CONNECTION_INFO = "/api/connection-info";
    private static final String FEED_URL = "/api/feeds";
    private static final String FEED_WS_URL = "/api-ws-feeds";
    private static final String RESOURCE_URL = "/api/external";
    private static final String REGISTER_URL = RESOURCE_URL + "/register";
    private static final String SUBSCRIBE_URL = RESOURCE_URL + "/subscribe";
    private static final String STATUS_URL = RESOURCE_URL + "/status";
    private static final String KEYS_URL = RESOURCE_URL + "/keys";
    private static final String DEFAULT_KEY_URL = KEYS_URL + "/default";
    private static final String FIELD_TRIP_URL = RESOURCE_URL + "/fieldtrip";
    private static final String TIME_ZONE_URL = RESOURCE_URL +  "/timezone";
    private static final String RFID_URL = RESOURCE_URL +  "/touchAssignScan";
    private static final String FIRMWARE_URL =  RESOURCE_URL +  "/firmware";
    private static final String BAS_URL = "/api/bas";
    private static final String BAS_STATE_URL =  RESOURCE_URL +  "/dcBasStatus";
    private static final String SIGN_CERTIFICATE_URL =  RESOURCE_URL +  "/sign-certificate";
    private static final String CLOCK_SYNC_URL = "/api/time/sync";


    /**
     * Target of the speed test's PUT of generated zero bytes.
     */
    private static final String BLACK_HOLE_URL = "/api-upload/blackhole";

    /**
     * Upper bound for backoffTimeS, which grows by one second per backoff; also the delay after a
     * successful login before backoffTimeS is reset to zero.
     */
    public static final int MAX_BACKOFF_TIME_SECONDS  = 10;
    public static final int MAX_CONNECT_TIME_SECONDS  = 120; /* 2 mins */

    /**
     * Timeout that setupRequest applies when no explicit one is given; a later timeout() call on
     * the request replaces it.
     */
    private static final int DEFAULT_REQUEST_TIMEOUT_SECS = 20;
    /**
     * Timeout for each long-poll feed request, and the watchdog kick period used during the login,
     * register, feed and subscribe steps.
     */
    public static final int LONG_POLL_REQUEST_TIMEOUT_SECS = 80;
    
    /**
     * Upload and firmware download timeouts; these transfers also get a content inactivity timeout
     * from HttpUtil.
     */
    public static final int VIDEO_UPLOAD_TIMEOUT_SECS = 6 * 60 * 60; // 6 hrs
    private static final int IMG_DOWNLOAD_TIMEOUT_SECS = 6 * 60 * 60; // 6 hrs

    /**
     * The speed test sends 52,428,800 bytes of zeros and must finish within 90 seconds.
     */
    private static final long SPEED_TEST_SIZE = 50 * 1024 * 1024; // 50 MiB
    private static final long SPEED_TEST_TIMEOUT_SECS = 90;


    private final ExternalAgentLogic logic;
    private final ScheduledExecutorService executor;
    private final Watchdog watchdog;
    private final Gson gson;
    private final String url;
    
    /**
     * Next feed event id to poll. createFeed sets it to 1 in HTTP mode, and each poll response
     * replaces it with the server's nextId.
     */
    private int nextId;
    /**
     * Set only in WebSocket mode, by createFeed; subscribe attaches the subscription to it.
     */
    private Feed feed;
    /**
     * Server-assigned feed id, filled by the HTTP feed response or by the WebSocket feed's id
     * callback, and used in poll URLs and the subscription body.
     */
    private String feedId;
    /**
     * Key used to pick this agent's event out of each polled FeedEventSetAdto, and the id
     * registered with the WebSocket feed.
     */
    private int subscriptionId;

    /**
     * IDLE is the only state from which login() or speedTest() send anything. UNAUTHORISED is left
     * only through a resetState login, and a speed test is never started from it.
     */
    private enum SessionState {
        IDLE,
        /**
         * Set while a speed test upload is in flight; only its response handler moves back to
         * IDLE.
         */
        TEST,
        /**
         * Covers the whole chain from the auth request to the subscribe response; every step in it
         * expects this state.
         */
        SETUP,
        CONNECTED,
        /**
         * Entered by fatalErrorOccurred while tracked requests are still running; the completion
         * listener in setupRequest leaves it once the last one finishes.
         */
        AWAITING_REQUEST_COMPLETION,
        /**
         * Waiting on the scheduled backoff timer, which moves to IDLE and logs in again only if
         * the state is still BACKOFF when it fires.
         */
        BACKOFF,
        UNAUTHORISED;
    }
    private SessionState sessionState = SessionState.IDLE;
    /**
     * True only between a successful auth response and the next 401 or fatal error; uploadEvents,
     * generateApiKey, requestChunk, touchAssignScan and updateBasStatus refuse to send while it is
     * false.
     */
    private boolean loggedIn = false;
    /**
     * Set after the first login response has been handled, whether it succeeded or not.
     */
    private boolean loginAttempted = false;
    /**
     * Set by login and fetchConnectionInfoAndLogin. checkResponse returns it, so while it is false
     * no handler acts on a response. The retry paths log in again only when it is set.
     */
    private boolean wantConnection = false;
    /**
     * Set by fatalErrorOccurred and cleared only when a backoff timer starts, so a backoff decided
     * before an AWAITING_REQUEST_COMPLETION phase still happens when the later call passes false.
     */
    private boolean needBackoff = false;
    /**
     * Length of the next backoff in seconds, from 0 to MAX_BACKOFF_TIME_SECONDS. It rises by one
     * on each backoff and drops to zero only after a login survives ten seconds.
     */
    private int backoffTimeS;
    /**
     * Static, so the nanoTime of the latest failure is shared by every instance; zero means no
     * failure has been recorded yet.
     */
    private static long lastFailure;
    /**
     * Pending resetBackoffTimer run; a fatal error cancels it so backoffTimeS keeps growing across
     * failures that come in quick succession.
     */
    private ScheduledFuture<?> resetBackoffTimerTask;
    /**
     * Connect timer started by the first login of a registered agent; cleared on a successful
     * login.
     */
    private ScheduledFuture<?> connectTimerTask;
    /**
     * Set when the connect timer fires; after that the backoff timer asks the dock controller
     * before logging in again.
     */
    private boolean connectTimeoutExpired;
    /**
     * Requests created through setupRequest that have not completed yet; fatalErrorOccurred aborts
     * all of them.
     */
    private final HashSet<Request> activeRequests;
    /**
     * When true, login also registers, creates a feed and subscribes, starts the connect timer and
     * kicks the watchdog; when false, a successful auth goes straight to CONNECTED.
     */
    private final boolean registeredAgent;
    private ScheduledFuture<?> basStateUpdateTask; // for asynchronous retry if a bas status update fails
    /**
     * True selects WebSocketFeed; false selects HTTP long polling through getCommands.
     */
    private final boolean useWsFeed;
    /**
     * Holds at most one anchor parsed from the PEM text given to the constructor; it is empty when
     * that text is null or cannot be parsed.
     */
    private final Set<TrustAnchor> vmaTrustAnchors;
    private final ConnectionInfoVerifier connectionInfoVerifier;
    private final HttpClientWithDynamicTrustAnchorsProvider httpClientProvider;


    public ExternalAgentPollingClient(
            ExternalAgentLogic logic,
            HttpClientWithDynamicTrustAnchorsProvider httpClientProvider,
            ScheduledExecutorService executor, Watchdog watchdog,
            String id, String url, boolean registerAgent,
            AgentConfiguration.AgentFeedStrategy agentFeedStrategy, String pemEncodedVmaCa) {
        this.LOG = Log.makeLog(id == null ? null : ("[" + id + "]"));
        this.LOG.info("Connecting to URL %s", url);
        this.gson = createGson();
        this.logic = logic;
        this.httpClientProvider = httpClientProvider;
        this.executor = executor;
        this.watchdog = watchdog;
        this.url = url;
        this.registeredAgent = registerAgent;
        // Only the WEB_SOCKET strategy selects the WebSocket feed; any other value, including
        // null, selects long polling.
        this.useWsFeed = (agentFeedStrategy == AgentConfiguration.AgentFeedStrategy.WEB_SOCKET);
        // A missing or unparsable certificate is logged and gives an empty set instead of failing
        // construction.
        this.vmaTrustAnchors = getTrustAnchorsFromCertificates(pemEncodedVmaCa);
        this.connectionInfoVerifier =  new ConnectionInfoVerifier(this.httpClientProvider, this.vmaTrustAnchors, this.gson);
        this.activeRequests = new HashSet<>();
    }

    public Gson createGson()
    {
        // The same Gson is passed to the connection info verifier and the WebSocket feed, so every
        // body uses the same enum, Date, Instant and ClockSync mappings.
        return new GsonBuilder()
                .registerTypeAdapterFactory(new JsonEnumAdapterFactory())
                .registerTypeAdapter(Date.class, new DateToTimestampTypeAdapter())
                .registerTypeAdapter(Instant.class, new InstantToTimestampTypeAdapter())
                .registerTypeAdapter(ClockSync.class, new ClockSync.ClientAdapter())
                .create();
    }

    /**
     * Builds a long-poll URL; for example feedId "f1" and eventId 3 give "/api-feeds/f1/events/3".
     */
    private static String FEED_EVENT_URL(String feedId, int eventId) { return  "/api-feeds/" + feedId + "/events/" + eventId; }


    /**
     * Reads the state without taking the lock, so the answer may already be stale when the caller
     * acts on it.
     */
    public boolean isConnected() {
        return sessionState == SessionState.CONNECTED;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Runs only from IDLE; in any other state the call does nothing. A login requested during the
     * test is held back, because login only sends from IDLE, and the success handler resumes it.
     */
    public synchronized void speedTest() {
        switch (sessionState) {
        case IDLE:
            sessionState = SessionState.TEST;
            LOG.info("Speed test starting...");
            long ts = System.nanoTime();
            newRequest(BLACK_HOLE_URL).method(HttpMethod.PUT.asString())
                .content(new ZeroesContentProvider(SPEED_TEST_SIZE), APPLICATION_OCTECT_STREAM)
                .timeout(SPEED_TEST_TIMEOUT_SECS, TimeUnit.SECONDS)
                .send(agentOnComplete(result -> {
                    // Elapsed time is measured from before the send, so it includes connection
                    // setup and the server's reply.
                    long dt = System.nanoTime() - ts;
                    // Clamped to one nanosecond so the rate division below cannot divide by zero.
                    if (dt == 0) {
                        dt = 1;
                    }
                    synchronized (this) {
                        // On failure checkResponseSuccess has already run fatalErrorOccurred,
                        // which moves the state out of TEST.
                        if (checkResponseSuccess("speed test", result, SessionState.TEST)) {
                            // Bits per second. For example 52,428,800 bytes sent in 4,000,000,000
                            // ns gives 52,428,800 × 1e9 × 8 / 4e9 = 104,857,600. The long
                            // arithmetic stays far below overflow.
                            long rate = ((SPEED_TEST_SIZE * 1000000000 * 8) / dt);
                            LOG.info("Speed test succeeded: %s bits/S", rate);
                            sessionState = SessionState.IDLE;
                            // Resumes a login that was requested while the test held the state in
                            // TEST.
                            if (wantConnection) {
                                login();
                            }
                        }
                    }
                }));
            break;
        default:
            break;
        }
    }

    /**
     * Content provider that streams length zero bytes without allocating them all: one 64 KiB
     * buffer is reused for every chunk.
     */
    private static class ZeroesContentProvider implements ContentProvider
    {
        private final long length;

        public ZeroesContentProvider(long length) {
            this.length = length;
        }

        @Override
        public long getLength() {
            return length;
        }

        @Override
        public Iterator<ByteBuffer> iterator()
        {
            return new Iterator<ByteBuffer>() {
                private static final int CHUNK_SIZE = 65536;
                private long remaining = length;
                private final ByteBuffer chunk = ByteBuffer.allocate(CHUNK_SIZE);

                @Override
                public boolean hasNext() {
                    return remaining > 0;
                }

                @Override
                public ByteBuffer next() {
                    // The last chunk is shorter. For example a length of 100,000 gives chunks of
                    // 65,536 and 34,464 bytes.
                    int n = remaining > CHUNK_SIZE ? CHUNK_SIZE : (int) remaining;
                    // The same buffer is returned every time, rewound and limited to the chunk
                    // size; it is never written, so it stays all zero.
                    chunk.rewind();
                    chunk.limit(n);
                    remaining -= n;
                    return chunk;
                }

                @Override
                public void remove() {
                    // noop
                }
            };
        }
    }

    /**
     * Only records that the connect time has run out; the decision based on it is made in the
     * backoff timer.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            LOG.info("Connect timeout");
            synchronized (ExternalAgentPollingClient.this) {
                connectTimeoutExpired = true;
            }
        }
    };

    public synchronized void login() {
        login(false);
    }

    /**
     * resetState forces IDLE so a new attempt can start from any state, including UNAUTHORISED.
     * Outside IDLE the call only records wantConnection and clears loggedIn, and the chain already
     * running carries on.
     */
    public synchronized void login(boolean resetState) {
        if (resetState) {
            sessionState = SessionState.IDLE;
        }
        wantConnection = true;
        loggedIn = false;
        // The timer starts only when none is pending, so repeated logins within one connect
        // attempt share one deadline.
        if (connectTimerTask == null && registeredAgent) {
            connectTimeoutExpired = false;
            int timeout = logic.getMaxConnectTimeSecs();
            LOG.info("Setting time out to %s seconds", timeout);
            connectTimerTask = executor.schedule(connectTimeout, timeout, TimeUnit.SECONDS);
        }
        switch (sessionState) {
        case IDLE:
            sessionState = SessionState.SETUP;
            LOG.trace("send login");
            // If there are old cookies hanging around, clear them.
            httpClientProvider.getClient().getCookieStore().removeAll();
            // Cached authentication results are dropped along with the cookies, so the server
            // authenticates this session again.
            httpClientProvider.getClient().getAuthenticationStore().clearAuthenticationResults();
            if (registeredAgent) {
                // Keeps the watchdog fed while the auth request may take up to a long-poll period.
                watchdog.kickPeriodically("agent-login", LONG_POLL_REQUEST_TIMEOUT_SECS);
            }
            // The auth request has an empty JSON body.
            newRequest(AGENT_AUTH_URL)
                .method(HttpMethod.POST.asString())
                .body(new StringRequestContent(APPLICATION_JSON, ""))
                .send(agentOnComplete(this::handleLoginComplete));
            break;
        default:
            break;
        }
    }

    /**
     * Runs on the executor without the lock.
     */
    private final Runnable resetBackoffTimer = () -> backoffTimeS = 0;

    /**
     * Runs on the response thread. logic.connectionFailed is called after the lock is released.
     */
    private void handleLoginComplete(Result result)
    {
        boolean connectionFailed = false;
        synchronized (ExternalAgentPollingClient.this) {
            // On failure checkResponseSuccess has already run fatalErrorOccurred, which may have
            // scheduled a backoff or an immediate re-login.
            if (checkResponseSuccess("login", result, SessionState.SETUP)) {
                handleSuccessfulLogin();
            } else {
                connectionFailed = true;
                if (shouldLogConnectionErrors()) {
                    LOG.info("Failed to connect to URL %s, %s", this.url, result.getResponse().getStatus());
                }

                // For a registered agent a 401 stays on the normal backoff-and-retry path.
                if (result.getResponse().getStatus() == 401 && !registeredAgent) {
                    // Remote server is rejecting us so no point trying
                    // this process again
                    sessionState = SessionState.UNAUTHORISED;
                }
                // A 502 from the auth endpoint makes logic reload all clients.
                resetClientsOn502(result, "Agent login failed with response code %d. Reloading clients.");
            }
            loginAttempted = true;
        }
        if (connectionFailed) {
            this.logic.connectionFailed();
        }
    }

    /**
     * Called with the lock held.
     */
    private void handleSuccessfulLogin() {
        LOG.info("Connected to URL %s", this.url);
        loggedIn = true;
        // If no fatal error cancels this within ten seconds, backoffTimeS drops to zero and the
        // next failure backs off from one second again.
        resetBackoffTimerTask = executor.schedule(resetBackoffTimer, MAX_BACKOFF_TIME_SECONDS, TimeUnit.SECONDS);
        if (connectTimerTask != null) {
            connectTimerTask.cancel(false);
            connectTimerTask = null;
        }
        connectTimeoutExpired = false;
        // A registered agent stays in SETUP while register, createFeed and subscribe run.
        if (registeredAgent) {
            register();
        } else {
            sessionState = SessionState.CONNECTED;
        }
    }

    /**
     * Reads only the first certificate in the text, using the platform default charset for the
     * bytes, and builds an anchor with no name constraints. Null input or a parse error gives an
     * empty set.
     */
    private Set<TrustAnchor> getTrustAnchorsFromCertificates(final String pemCertificate) {
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        if (pemCertificate == null ){
            LOG.info("PEM certificate is null");
            return trustAnchors;
        }
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            try(ByteArrayInputStream inputStream = new ByteArrayInputStream(pemCertificate.getBytes())) {
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
                trustAnchors.add(new TrustAnchor(certificate, null));
            }

        } catch (CertificateException | IOException e) {
            LOG.error("Error processing PEM certificate", e);
        }

        return trustAnchors;
    }

    /**
     * Fetches connection info first and logs in from the response handler. resetState puts the
     * state in IDLE because that handler accepts the response only in IDLE when logging in.
     */
    public synchronized void fetchConnectionInfoAndLogin(boolean resetState) {
        if (resetState) {
            sessionState = SessionState.IDLE;
        }
        wantConnection = true;
        fetchConnectionInfo(true);
    }

    /**
     * The response is accepted only while IDLE before a login, or while CONNECTED for an update. A
     * parse or verification failure is logged, and the stored connection info is left unchanged.
     */
    public void fetchConnectionInfo(boolean login) {
        newRequest(AGENT_SECURE_CONNECTION_INFO)
                .method(HttpMethod.GET.asString())
                .body(new StringRequestContent(APPLICATION_JSON, ""))
                .send(agentOnComplete(new BufferingResponseListener() {
                    @Override
                    public void onComplete(Result result)
                    {
                        synchronized (ExternalAgentPollingClient.this) {
                            // With login the reply is accepted only in IDLE; for an update it is
                            // accepted only in CONNECTED.
                            if (checkResponseSuccess("fetching connection info", result, login ? SessionState.IDLE : SessionState.CONNECTED)) {
                                try {
                                    String content = getContentAsString();
                                    ConnectionInfo bundle = gson.fromJson(content, ConnectionInfo.class);
                                    LOG.info("Bundle URL is %s, with %s trust roots", bundle.url, bundle.trustRoots == null ? "missing" : bundle.trustRoots.size());
                                    // The bundle is verified and applied to the HTTP client
                                    // provider first; if that throws, it is not stored on the dock
                                    // controller.
                                    connectionInfoVerifier.verifyAndUpdateHttpClientProvider(bundle);
                                    logic.getDockController().setConnectionInfo(bundle);
                                } catch (Throwable t) {
                                    LOG.error(t, "Failed to parse connection info bundle");
                                }
                            } else {
                                LOG.warn("Failed to fetch security info with status %d", result.getResponse().getStatus());
                            }
                        }
                        // Login is attempted even after a failed fetch. If the failure already
                        // scheduled a backoff, login only records the request because the state is
                        // not IDLE.
                        if (login) {
                            LOG.info("Attempting login...");
                            login();
                        }

                    }
                }));
    }

    /**
     * Sends nothing unless CONNECTED. A successful reply notifies logic.statusReceived, and a
     * failing one goes through the fatal error path.
     */
    public synchronized void postStatus(ExternalAgentStatusAdto agentStatus) {
        if (sessionState != SessionState.CONNECTED) {
            LOG.trace("Tried to postStatus while sessionState = %s", sessionState);
            return;
        }
        String json = gson.toJson(agentStatus);
        LOG.trace("Post status: " + json);
        newRequest(STATUS_URL)
            .method(HttpMethod.POST.asString())
            .body(new StringRequestContent(APPLICATION_JSON, json))
            .send(agentOnComplete(result -> {
                synchronized (this) {
                    if (checkResponseSuccess("posting status", result, SessionState.CONNECTED)) {
                        LOG.trace("Post status succeeded");
                        logic.statusReceived();
                    }
                }
            }));
    }

    /**
     * Long-poll loop, not used in WebSocket mode. Each successful reply updates nextId and sends
     * the next poll at once, with the lock held, then passes the event to logic after releasing
     * the lock. A failed poll ends the loop through fatalErrorOccurred; polling resumes only when
     * getCommands is called again.
     */
    public void getCommands() {
        if (useWsFeed) {
            return;
        }
        LOG.trace("get commands %s", nextId);
        if (registeredAgent) {
            // The 140-second kick period is longer than the 80-second poll timeout, so one slow
            // poll does not trip the watchdog.
            watchdog.kickPeriodically("agent-feed-get", 140);
        }
        newRequest(FEED_EVENT_URL(feedId, nextId))
            .method(HttpMethod.GET.asString())
            .timeout(LONG_POLL_REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS)
            .send(agentOnComplete(new BufferingResponseListener() {
                @Override
                public void onComplete(Result result) {
                    FeedEventAdto adto = null;
                    synchronized (ExternalAgentPollingClient.this) {
                        if (checkResponseSuccess(String.format("getting commands [feed %s, event %s]", feedId, nextId), result, SessionState.CONNECTED)) {
                            String content = getContentAsString();
                            LOG.trace("Got feed event %s: %s", nextId, content);
                            FeedEventSetAdto sadto = gson.fromJson(content, FeedEventSetAdto.class);
                            nextId = sadto.nextId;
                            // Looks up this agent's event by subscriptionId; a null result means
                            // nothing is forwarded for this reply.
                            adto = sadto.data.get(subscriptionId);
                            getCommands();
                        }
                    }
                    if (adto != null) {
                        logic.commandsReceived(adto);
                    }
                }
            }));
    }

    public void upload(int id, String did, CancellableContentProvider content, String uploadRelativeUrl) throws IOException {
        URI uploadUri;
        try {
            uploadUri = new URI(url).resolve(uploadRelativeUrl);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid Upload URL " + uploadRelativeUrl + ": " + e.getMessage());
        }

        // Uses the bulk client, with a six-hour timeout that replaces the default one.
        Request r = newBulkRequest(uploadUri)
            .timeout(VIDEO_UPLOAD_TIMEOUT_SECS, TimeUnit.SECONDS)
            .method(HttpMethod.PUT.toString())
            .content(content)
            .onRequestFailure((request, failure) -> {
                // Failure handling runs on the executor under a thread name carrying the did. An
                // EOFException is only a warning, and either way the content stream is cancelled.
                executor.execute(new ThreadUtil.NamedRunnable(() -> {
                    if (failure instanceof EOFException) {
                        LOG.warn("upload terminated prematurely: %s", failure);
                    } else {
                        LOG.error(failure, "upload request failed");
                    }
                    // In the event of a video upload failure, cancel the attached filestream
                    content.cancel();
                }, "file-put-" + did, true));
            });

        HttpUtil.setupContentInactivityTimeout(executor, r, "File upload", true, false);

        r.send(agentOnComplete(did, result -> {
            synchronized (this) {
                LOG.info("file-put complete: status=%s", result.getResponse().getStatus());
                // Valid here means the reply was not a 401 and the state is still CONNECTED. The
                // reported outcome depends on whether the content provider failed, not on the HTTP
                // status.
                if (checkResponseValid("uploading file", result, SessionState.CONNECTED)) {
                    logic.commandComplete(id, !content.isFailed());
                }
            }
        }));

    }

    /**
     * Called with the lock held in SETUP. Without a dock controller the agent registers as the
     * test type with a fixed set of six capabilities and no hardware, firmware or configuration.
     */
    private void register() {
        ExternalAgentAdto info = new ExternalAgentAdto();
        info.agentId = logic.getAgentId();
        IntelligentChargerBase dockController = logic.getDockController();
        if (dockController != null) {
            PssHardwareAdto hardware = new PssHardwareAdto();
            hardware.did = dockController.getDid();
            hardware.serial = dockController.getSerialNumber();
            hardware.macAddress = dockController.getMacAddress();
            hardware.hardwareRevision = dockController.getHardwareRevision();
            hardware.maxUploadSpeed_bps = dockController.getMaxUpload_bps();
            PssFirmwareAdto firmware = new PssFirmwareAdto();
            firmware.svnUrlTail = dockController.getSvnUrlTail();
            firmware.imgUuid = dockController.getImgUuid();
            firmware.upgradeExtraHwRevs = dockController.getUpgradeExtraHwRevs();
            info.agentType = ExternalAgentType.dock_controller;
            info.agentCapabilities = getAgentCapabilitiesArray();
            info.hardware = hardware;
            info.firmware = firmware;
            info.dockControllerConfiguration = dockController.getConfig();
        } else {
            info.agentType = ExternalAgentType.test;
            info.agentCapabilities = new ExternalAgentCapability[] {
                ExternalAgentCapability.upload_file,
                ExternalAgentCapability.delete_file,
                ExternalAgentCapability.upload_idle,
                ExternalAgentCapability.assign,
                ExternalAgentCapability.upload_absolute_url,
                ExternalAgentCapability.test_connection
            };
        }
        LOG.trace("register");
        if (registeredAgent) {
            watchdog.kickPeriodically("agent-register", LONG_POLL_REQUEST_TIMEOUT_SECS);
        }
        newRequest(REGISTER_URL)
            .body(new StringRequestContent(APPLICATION_JSON, gson.toJson(info)))
            .method(HttpMethod.POST.asString())
            .send(agentOnComplete(getNewResponseListener()));
    }

    /**
     * bas_dc is added to the fixed list only when IntelligentChargerBaseImpl.supportsRta() is
     * true.
     */
    private ExternalAgentCapability[] getAgentCapabilitiesArray() {
        List<ExternalAgentCapability> ecs = new LinkedList<ExternalAgentCapability>(List.of(
                ExternalAgentCapability.upload_file,
                ExternalAgentCapability.delete_file,
                ExternalAgentCapability.upload_idle,
                ExternalAgentCapability.assign,
                ExternalAgentCapability.rfid,
                ExternalAgentCapability.firmware_upgrade,
                ExternalAgentCapability.restart,
                ExternalAgentCapability.upload_logs,
                ExternalAgentCapability.rate_limit,
                ExternalAgentCapability.configure_dc,
                ExternalAgentCapability.upload_absolute_url,
                ExternalAgentCapability.set_rfid_config,
                ExternalAgentCapability.dc_settings,
                ExternalAgentCapability.generate_certificate,
                ExternalAgentCapability.client_certificate,
                ExternalAgentCapability.vma_enroll,
                ExternalAgentCapability.test_connection));
        if (IntelligentChargerBaseImpl.supportsRta()) {
           ecs.add(ExternalAgentCapability.bas_dc);
        }
        return ecs.toArray(new ExternalAgentCapability[ecs.size()]);
    }

    /**
     * Handles the register reply. It records whether the server supports RTA, then moves on to
     * createFeed while still in SETUP.
     */
    private BufferingResponseListener getNewResponseListener()
    {
        return new BufferingResponseListener() {
            @Override
            public void onComplete(Result result)
            {
                synchronized (ExternalAgentPollingClient.this) {
                    if (checkResponseSuccess("registering agent", result, SessionState.SETUP)) {
                        RegisterResponse registerResponse = gson.fromJson(this.getContentAsString(),RegisterResponse.class);
                        if(registerResponse.getInterfaceVersion().isRtaSupported()) {
                            LOG.info("RTA is supported by the server");
                            logic.setBasSupported(true);
                        }else {
                            LOG.info("RTA is not supported by the server");
                            logic.setBasSupported(false);
                        }
                        createFeed();
                    }
                }
            }
        };
    }

    /**
     * Called with the lock held. The feed request body with minEventTimeMs is sent only in HTTP
     * mode. In WebSocket mode the feed reports its id through a callback that subscribes, and any
     * feed failure triggers a fatal error with backoff.
     */
    private void createFeed() {
        LOG.trace("create feed");
        CreateFeedRequestAdto feedInfo = new CreateFeedRequestAdto();
        feedInfo.minEventTimeMs = 1;
        if (registeredAgent) {
            watchdog.kickPeriodically("agent-create-feed", LONG_POLL_REQUEST_TIMEOUT_SECS);
        }
        if (useWsFeed) {

            feed = new WebSocketFeed(executor,
                                     httpClientProvider.getClient(),
                                     gson,
                                     this.registeredAgent ? watchdog : null,
                                     id -> {
                                         feedId = id;
                                         subscribe();
                                     },
                                     reason -> fatalErrorOccurred(true));
            feed.setup(url + FEED_WS_URL);
        } else {
            newRequest(FEED_URL)
                .body(new StringRequestContent(APPLICATION_JSON, gson.toJson(feedInfo)))
                .method(HttpMethod.POST.asString())
                .send(agentOnComplete(new BufferingResponseListener() {
                    @Override
                    public void onComplete(Result result) {
                        synchronized (ExternalAgentPollingClient.this) {
                            if (checkResponseSuccess("creating feed", result, SessionState.SETUP)) {
                                // Polling starts from event 1 on each newly created HTTP feed.
                                nextId = 1;
                                String content = getContentAsString();
                                CreateFeedResponseAdto adto = gson.fromJson(content, CreateFeedResponseAdto.class);
                                feedId = adto.feedId;
                                subscribe();
                            }
                        }
                    }
                }));
        }
    }

    /**
     * Request body for subscribe; Gson serialises these two fields by name.
     */
    public static class SubscriptionAdto {
        String agentId;
        String feedId;
    }

    public interface RequestKeyCallback {
        void onKeyRetrieved(KeyAdto key);
    }

    public interface CreateFieldTripCallback {
        void onFieldTripCreated(CreateFieldTripAdto fieldTrip);
    }

    /**
     * Completes the login chain. On success it stores the subscription id, attaches it to the
     * WebSocket feed if there is one, then sets CONNECTED and calls logic.connected. In HTTP mode
     * commands arrive only through getCommands.
     */
    private void subscribe() {
        SubscriptionAdto subscription = new SubscriptionAdto();
        subscription.agentId = logic.getAgentId();
        subscription.feedId = feedId;
        LOG.trace("subscribe");
        if (registeredAgent) {
            watchdog.kickPeriodically("agent-subscribe", LONG_POLL_REQUEST_TIMEOUT_SECS);
        }
        newRequest(SUBSCRIBE_URL)
            .method(HttpMethod.POST.asString())
            .body(new StringRequestContent(APPLICATION_JSON, gson.toJson(subscription)))
            .send(agentOnComplete(new BufferingResponseListener() {
                @Override
                public void onComplete(Result result) {
                    synchronized (ExternalAgentPollingClient.this) {
                        if (checkResponseSuccess("subscribing to feed", result, SessionState.SETUP)) {
                            String content = getContentAsString();
                            CreateSubscriptionResponseAdto adto = gson.fromJson(content, CreateSubscriptionResponseAdto.class);
                            subscriptionId = adto.subscriptionId;
                            if (feed != null) {
                                feed.addSubscription(subscriptionId, logic::commandsReceived);
                            }
                            sessionState = SessionState.CONNECTED;
                            logic.connected();
                        }
                    }
                }
            }));
    }

    /**
     * The path is appended to url by plain concatenation. The method is synchronized because
     * setupRequest adds to activeRequests.
     */
    private synchronized Request newRequest(String path) {
        return setupRequest(httpClientProvider.getClient().newRequest(url + path));
    }

    /**
     * requestTimeout is in seconds; null falls back to the default timeout.
     */
    private synchronized Request newRequest(String path, Long requestTimeout) {
        return setupRequest(httpClientProvider.getClient().newRequest(url + path), requestTimeout);
    }

    /**
     * Uses the bulk client with an absolute URI, and the request is tracked like any other.
     */
    private synchronized Request newBulkRequest(URI uri) {
        return setupRequest(httpClientProvider.getBulkClient().newRequest(uri));
    }

    /**
     * The wrappers run listeners under a thread name: "agent", or "agent-" plus the did.
     * BufferingResponseListener subclasses match the Listener.Adapter overloads, and lambdas match
     * the CompleteListener ones.
     */
    private Response.CompleteListener agentOnComplete(Response.CompleteListener l) {
        return new ThreadUtil.NamedResponseCompleteListener(l, "agent", true);
    }

    private Response.CompleteListener agentOnComplete(String did, Response.CompleteListener l) {
        return new ThreadUtil.NamedResponseCompleteListener(l, "agent-" + did, true);
    }

    private Response.Listener agentOnComplete(Response.Listener.Adapter l) {
        return new ThreadUtil.NamedResponseAdapter(l, "agent", true);
    }

    private Response.Listener agentOnComplete(String did, Response.Listener.Adapter l) {
        return new ThreadUtil.NamedResponseAdapter(l, "agent-" + did, true);
    }

    private Request setupRequest(Request req) {
        return setupRequest(req, null);
    }

    /**
     * Applies the timeout, tracks the request and adds a completion listener that untracks it. If
     * this was the last tracked request while awaiting completion, the state returns to IDLE and
     * fatalErrorOccurred(false) runs again; with nothing left to abort it now backs off or logs
     * in.
     */
    private Request setupRequest(Request req, Long requestTimeout) {
        req.timeout(requestTimeout != null ? requestTimeout : DEFAULT_REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS);
        activeRequests.add(req);
        req.onComplete(agentOnComplete(result -> {
            synchronized (this) {
                activeRequests.remove(req);
                if (sessionState == SessionState.AWAITING_REQUEST_COMPLETION && activeRequests.isEmpty()) {
                    sessionState = SessionState.IDLE;
                    fatalErrorOccurred(false);
                }
            }
        }));
        return req;
    }

    /**
     * Only 200 and 204 count, and only when the exchange itself did not fail; for example a 201 is
     * a failure.
     */
    private boolean isResponseSuccessful(Result result) {
        int status = result.getResponse().getStatus();
        return result.isSucceeded() && (status == 200 || status == 204);
    }

    /**
     * Requires 200 or 204; anything else is fatal.
     */
    private boolean checkResponseSuccess(String operation, Result result, SessionState expectedState) {
        return checkResponse(operation, result, expectedState, true);
    }

    /**
     * Any status other than 401 is accepted, including transport failures, and the caller inspects
     * the status itself.
     */
    private boolean checkResponseValid(String operation, Result result, SessionState expectedState) {
        return checkResponse(operation, result, expectedState, false);
    }

    /**
     * A reply that arrives in an unexpected state is ignored without side effects. A 401 always
     * clears loggedIn and is treated as fatal, even for checkResponseValid. A fatal result runs
     * fatalErrorOccurred(true) and returns false. Otherwise the result is wantConnection.
     */
    private boolean checkResponse(String operation, Result result, SessionState expectedState, boolean failIfNotSuccessful) {
        if (sessionState != expectedState) {
            LOG.trace("Ignored %s response while in state %s", operation, sessionState);
            return false;
        }
        int status = result.getResponse().getStatus();
        if (status == 401) {
            loggedIn = false;
            failIfNotSuccessful = true;
        }
        if (failIfNotSuccessful && !isResponseSuccessful(result)) {
            String msg = "Error during " + operation;
            Throwable e = result.getFailure();
            // When an exception exists it is logged in place of the status code.
            if (e == null) {
                msg += ": " + status;
            }
            if (shouldLogConnectionErrors()) {
                ExceptionUtil.log(LOG, msg, e);
                logResultFailedDetail(result);
            }
            fatalErrorOccurred(true);
            return false;
        }
        return wantConnection;
    }

    /**
     * Logs the request and response with all headers. Any exception is caught so that this
     * diagnostic cannot disturb the error handling around it.
     */
    private void logResultFailedDetail(Result result)
    {
        try {
            LOG.info("Diagnostic for request with failure");
            Request request = result.getRequest();
            LOG.info("Request: %s", request);
            HttpFields requestHeaders = request.getHeaders();
            for (HttpField header : requestHeaders) {
                LOG.info("Request header %s: %s", header.getHeader(), header.getValue());
            }
            Response response = result.getResponse();
            LOG.info("Response: %s", response);
            HttpFields responseHeaders = response.getHeaders();
            for (HttpField header : responseHeaders) {
                LOG.info("Response header %s: %s", header.getHeader(), header.getValue());
            }
        } catch (Throwable t) {
            LOG.error(t, "Error while logging response detail");
        }
    }

    /**
     * The window is max(1, backoffTimeS) + 1 seconds: 2 s when backoffTimeS is 0 or 1, and 11 s at
     * the maximum of 10.
     */
    private boolean hasRecentlyFailed() {
        long now = System.nanoTime();
        long recently = TimeUnit.NANOSECONDS.convert(
            Math.max(1, backoffTimeS) + 1,
            TimeUnit.SECONDS);
        return lastFailure > 0 && (now - lastFailure) <= recently;
    }

    /**
     * Central recovery path. It cancels the backoff reset and decides whether to back off. It then
     * aborts outstanding requests and waits for them, or starts a backoff timer, or logs in again
     * at once.
     */
    private synchronized void fatalErrorOccurred(boolean needBackoffIfNotLoggedIn) {
        if (resetBackoffTimerTask != null) {
            resetBackoffTimerTask.cancel(true);
            resetBackoffTimerTask = null;
        }
        // Evaluated as (flag and not logged in) or recently failed. It must run before loggedIn is
        // cleared and lastFailure is updated below, or every call would look like a recent,
        // logged-out failure.
        if (needBackoffIfNotLoggedIn && !loggedIn || hasRecentlyFailed()) {
            needBackoff = true;
        }
        lastFailure = System.nanoTime();
        loggedIn = false;
        logic.disconnected();
        // Each abort completes its request, and the completion listener removes it from
        // activeRequests. The loop therefore iterates over a copy, and the last completion reruns
        // this method.
        if (activeRequests.size() > 0) {
            LOG.trace("Terminating %s requests", activeRequests.size());
            sessionState = SessionState.AWAITING_REQUEST_COMPLETION;
            for (Request req : new ArrayList<Request>(activeRequests)) {
                req.abort(new IOException("An error has occurred - cancelling all requests"));
            }
        } else if (needBackoff) {
            // Backoff grows by one second per occurrence up to the cap; for example five quick
            // failures in a row give waits of 1, 2, 3, 4 and 5 seconds.
            if (backoffTimeS < MAX_BACKOFF_TIME_SECONDS) {
                ++backoffTimeS;
            }
            LOG.trace("Starting backoff timer: %sS", backoffTimeS);
            sessionState = SessionState.BACKOFF;
            needBackoff = false;
            if (registeredAgent) {
                // The kick period covers the backoff plus one login step: for example backoffTimeS
                // 3 gives 3 + 80 − 20 = 63 seconds.
                watchdog.kickPeriodically("agent-backoff", backoffTimeS + LONG_POLL_REQUEST_TIMEOUT_SECS - ExternalAgentPollingClient.DEFAULT_REQUEST_TIMEOUT_SECS);
            }
            executor.schedule(new ThreadUtil.NamedRunnable(new Runnable() {
                @Override
                public void run() {
                    synchronized (ExternalAgentPollingClient.this) {
                        // Acts only if nothing has moved the state since the timer was scheduled;
                        // a resetState login in the meantime makes the timer do nothing.
                        if (sessionState == SessionState.BACKOFF) {
                            sessionState = SessionState.IDLE;
                            if (wantConnection) {
                                // After the connect deadline has passed, login resumes only when
                                // there is no dock controller or its agentConnectionTimeout()
                                // returns false.
                                if (connectTimeoutExpired) {
                                    IntelligentChargerBase dc = logic.getDockController();
                                    if (dc == null || !dc.agentConnectionTimeout()) {
                                        login();
                                    }
                                } else {
                                    login();
                                }
                            }
                        }
                    }
                }
            }, "agent-backoff-timer", true),
                          backoffTimeS,
                          TimeUnit.SECONDS);
        } else {
            // No backoff is needed, so the login starts again immediately from IDLE.
            sessionState = SessionState.IDLE;
            if (wantConnection) {
                login();
            }
        }
    }

    /**
     * The callback is always called, with the lock held. The key is null unless the state is
     * CONNECTED and the reply is 200; a 401 additionally starts the fatal error path.
     */
    public void requestKey(String fingerprint, RequestKeyCallback callback, String did) {
        LOG.trace("request key");
        newRequest(KEYS_URL + "/" + fingerprint)
            .method(HttpMethod.GET)
            .send(agentOnComplete(did, new BufferingResponseListener() {
                @Override
                public void onComplete(Result result) {
                    synchronized (ExternalAgentPollingClient.this) {
                        KeyAdto key = null;
                        if (checkResponseValid("requesting shareable key", result, SessionState.CONNECTED)) {
                            if (result.getResponse().getStatus() == 200) {
                                key = gson.fromJson(getContentAsString(), KeyAdto.class);
                            }
                        }
                        callback.onKeyRetrieved(key);
                    }
                }
            }));
    }

    /**
     * Same contract as requestKey, but for the server's default key.
     */
    public void requestDefaultKey(RequestKeyCallback callback, String did) {
        LOG.trace("request default key");
        newRequest(DEFAULT_KEY_URL)
                .method(HttpMethod.GET)
                .send(agentOnComplete(did, new BufferingResponseListener() {
                    @Override
                    public void onComplete(Result result) {
                        synchronized (ExternalAgentPollingClient.this) {
                            KeyAdto key = null;
                            if (checkResponseValid("requesting default key", result, SessionState.CONNECTED)) {
                                if (result.getResponse().getStatus() == 200) {
                                    key = gson.fromJson(getContentAsString(), KeyAdto.class);
                                }
                            }
                            callback.onKeyRetrieved(key);
                        }
                    }
                }));
    }

    /**
     * The body is the did serialised as a JSON string. The callback runs after the lock is
     * released and gets null unless the reply is a 200 while CONNECTED.
     */
    public void createFieldTrip(String did, CreateFieldTripCallback callback) {
        LOG.trace("create new field trip");

        newRequest(FIELD_TRIP_URL)
                .method(HttpMethod.POST)
                .body(new StringRequestContent(APPLICATION_JSON, gson.toJson(did)))
                .send(agentOnComplete(did, new BufferingResponseListener() {
                    @Override
                    public void onComplete(Result result) {
                        CreateFieldTripAdto fieldTrip = null;
                        synchronized (ExternalAgentPollingClient.this) {
                            if (checkResponseValid("creating new field trip", result, SessionState.CONNECTED)) {
                                if (result.getResponse().getStatus() == 200) {
                                    fieldTrip = gson.fromJson(getContentAsString(), CreateFieldTripAdto.class);
                                }
                            }
                        }
                        callback.onFieldTripCreated(fieldTrip);
                    }
                }));
    }

    /**
     * Not synchronized, and the handler checks the state without taking the lock. The ClockSync
     * adapter yields the offset and round-trip time stored in AgentServerTime. Any other outcome,
     * including a stale state, is logged as a failed sync.
     */
    public void syncTime() {
        LOG.trace("Sychronising clock");
        newRequest(CLOCK_SYNC_URL)
            .method(HttpMethod.POST)
            .body(new StringRequestContent(APPLICATION_JSON, gson.toJson(new ClockSync()))) 
            .send(agentOnComplete(new BufferingResponseListener() {
                @Override
                public void onComplete(Result result) {
                    if (checkResponseValid("synchronising clock", result, SessionState.CONNECTED)) {
                        if (result.getResponse().getStatus() == 200) {
                            ClockSync clockSync = gson.fromJson(getContentAsString(), ClockSync.class);
                            long offset = clockSync.getOffset();
                            long roundTripTime = clockSync.getRoundTripTime();
                            LOG.info("Agent clock: offset(" + offset + "ms), round-trip(" + roundTripTime + "ms)");
                            AgentServerTime.setOffset(offset, roundTripTime);
                            return;
                        }
                    }
                    LOG.error("Clock sync failed");
                }
            }));
    }

    /**
     * No state check is made: any 200 reply is parsed as a JSON string and stored as the timezone
     * offset, and other statuses are ignored.
     */
    public void getTimeZone() {
        LOG.trace("get timezone");
        newRequest(TIME_ZONE_URL)
            .method(HttpMethod.GET)
            .send(agentOnComplete(new BufferingResponseListener() {
                @Override
                public void onComplete(Result result) {
                    if (result.getResponse().getStatus() == 200) {
                        AgentServerTime.setTimezoneOffset(gson.fromJson(getContentAsString(), String.class));
                    }
                }
            }));
    }

    public class TouchAssignDataAdto {
        public String agentId;
        public String input;

        public TouchAssignDataAdto(String agentId, String input) {
            this.agentId = agentId;
            this.input = input;
        }
    }

    public interface DownloadContentCallback {
        void onBytesReceived(ByteBuffer bytes);
    }

    public interface RequestHashCallback {
        void onHashRetrieved(DcHashSetAdto hashes);
    }

    /**
     * The scan is logged even when not logged in, but it is sent only while logged in. A reply
     * other than 200 or 204 is fatal for the session.
     */
    public synchronized void touchAssignScan(String input) {
        LOG.info("Touch assign scan [%s]", input);
        if (!loggedIn) {
            return;
        }
        newRequest(RFID_URL)
            .method(HttpMethod.POST)
            .body(new StringRequestContent(APPLICATION_JSON, gson.toJson(new TouchAssignDataAdto(logic.getAgentId(), input))))
            .send(agentOnComplete(new BufferingResponseListener() {
                @Override
                public void onComplete(Result result) {
                    synchronized (ExternalAgentPollingClient.this) {
                        boolean success = checkResponseSuccess("touch assign scan", result, SessionState.CONNECTED);
                        if (success) {
                            LOG.info("Touch assign scan success [%s]", input);
                        }
                    }
                }
            }));
    }

    public synchronized boolean wasLoginAttempted() {
        return loginAttempted;
    }

    /**
     * Builds imageId[/subimgId[/tag]], and tag is used only when subimgId is present; for example
     * "i1", "s2" and null give ".../firmware/i1/s2". Each chunk goes to onContent before being
     * written to os, and a write IOException aborts the response.
     */
    public void getFirmware(int id, String imageId, String subimgId, String tag, OutputStream os, DownloadContentCallback onContent, Response.CompleteListener onComplete) {
        StringBuilder path = new StringBuilder(imageId);
        if (subimgId != null) {
            path.append('/');
            path.append(subimgId);
            if (tag != null) {
                path.append('/');
                path.append(tag);
            }
        }
        LOG.info("%s: Fetching firmware: %s", id, path);
        Request r = newRequest(FIRMWARE_URL+ "/" + path)
            .method(HttpMethod.GET)
            .timeout(IMG_DOWNLOAD_TIMEOUT_SECS, TimeUnit.SECONDS);

        HttpUtil.setupContentInactivityTimeout(executor, r, "Firmware image download", false, true);

        r.send(agentOnComplete(new Response.Listener.Adapter() {
                @Override
                public void onContent(Response response, ByteBuffer content) {
                    try {
                        if (onContent != null) {
                            onContent.onBytesReceived(content);
                        }
                        BufferUtil.writeTo(content, os);
                    } catch (IOException e) {
                        response.abort(e);
                    }
                }

                @Override
                public void onComplete(Result result) {
                    // The result goes to the caller unchanged, with no state or status check.
                    onComplete.onComplete(result);
                }
            }));
    }

    /**
     * Only the version parameters are sent, so the map passed in starts empty.
     */
    public void requestHashes(RequestHashCallback callback) {
        newRequest(BAS_URL + "/hashes?" + formBasQueryParams(new HashMap<>()))
                .method(HttpMethod.GET)
                .send(agentOnComplete(getHashResultHandler(callback)));
    }

    /**
     * The callback always runs, with hashes null unless a 200 arrives while CONNECTED. A 200 also
     * clears an AuthFailed BAS state. A 400 marks the version incompatible, a 401 marks auth
     * failed, and a 502 reloads the clients.
     */
    private BufferingResponseListener getHashResultHandler(RequestHashCallback callback) {
        return new BufferingResponseListener() {
            @Override
            public void onComplete(Result result) {
                synchronized (ExternalAgentPollingClient.this) {
                    DcHashSetAdto hashes = null;
                    if (checkResponseValid("requesting rta hash", result, SessionState.CONNECTED)) {
                        if (result.getResponse().getStatus() == 200) {
                            hashes = gson.fromJson(getContentAsString(), DcHashSetAdto.class);
                            if (logic.getDockController().getBasState() == DockControllerBasState.AuthFailed) {
                                logic.getDockController().updateBasState(DockControllerBasState.Configured, true);
                            }
                        } else if (vmRejectedRequest(result)) {
                            LOG.warn("%s Error communicating with VM for hash sync", result.getResponse().getStatus());
                            // The VM rejected our hash request because we're using an older incompatible version of the VM
                            updateBasStateForUnsupportedVersion();
                        } else {
                            LOG.warn("Unexpected result for get %s/hashes %s", BAS_URL, result.getResponse().getStatus());
                            resetClientsOn502(result, "Hash sync failed with response code %d. Reloading clients.");
                        }
                    } else if (vmInvalidAuth(result)) {
                        LOG.warn("VM rejected request for hashes due to invalid auth");
                        logic.getDockController().updateBasState(DockControllerBasState.AuthFailed, false);
                    }
                    callback.onHashRetrieved(hashes);
                }
            }
        };
    }

    private boolean vmRejectedRequest(Result result)
    {
        return result.getResponse().getStatus() == 400;
    }

    boolean vmInvalidAuth(Result result)
    {
        return result.getResponse().getStatus() == 401;
    }

    /**
     * Outcome of a chunk fetch; status stays 0 when the failure happened before any reply was
     * received.
     */
    public static class ChunkResult {
        public boolean success;
        public byte[] chunk;
        public int status;

        public static ChunkResult failedResult() {
            ChunkResult result = new ChunkResult();
            result.success = false;
            return result;
        }
        public static ChunkResult failedResult(int status) {
            ChunkResult result = new ChunkResult();
            result.success = false;
            result.status = status;
            return result;
        }
        public static ChunkResult succeededResult(byte[] chunk) {
            ChunkResult result = new ChunkResult();
            result.success = true;
            result.chunk = chunk;
            return result;
        }

        public boolean failed() {
            return !success;
        }

        public int status() {
            return status;
        }
    }

    public interface RequestChunkCallback {
        void onChunkRetrieved(ChunkResult chunk);
    }

    /**
     * The callback always runs exactly once: with the bytes on a 200 while CONNECTED, or as a
     * failure with the reply status. It also fails with no status when not logged in or when
     * building or sending the request throws. loggedIn is read without the lock.
     */
    public void requestChunk(String hash, RequestChunkCallback callback, Long offset, Long size) {
        if (!loggedIn) {
            callback.onChunkRetrieved(ChunkResult.failedResult());
            return;
        }
        try {
            Map<String,String> params = new HashMap<>();
            if (offset != null) {
                params.put("o", String.valueOf(offset));
            }
            if (size != null) {
                params.put("s", String.valueOf(size));
            }
            // For example offset 0 and size 1024 add o=0 and s=1024 beside the version parameters,
            // in HashMap iteration order.
            final String target = BAS_URL + "/data/" + hash + "?" + formBasQueryParams(params);
            newRequest(target)
                    .method(HttpMethod.GET)
                    .send(agentOnComplete(new BufferingResponseListener() {
                        @Override
                        public void onComplete(Result result) {
                            synchronized (ExternalAgentPollingClient.this) {
                                byte[] chunk = null;
                                if (checkResponseValid("requesting chunk", result, SessionState.CONNECTED)) {
                                    if (result.getResponse().getStatus() == 200) {
                                        chunk = getContent();
                                        callback.onChunkRetrieved(ChunkResult.succeededResult(chunk));
                                        return;
                                    }
                                    if (vmRejectedRequest(result)) {
                                        LOG.warn("%s Error communicating with VM for data sync [%s]", result.getResponse().getStatus(), target);
                                        updateBasStateForUnsupportedVersion();
                                    } else {
                                        LOG.warn("Unexpected response for get %s - %s", target, result.getResponse().getStatus());
                                        resetClientsOn502(result, "Data sync failed with response code %d. Reloading clients.");
                                    }
                                }
                                callback.onChunkRetrieved(ChunkResult.failedResult(result.getResponse().getStatus()));
                            }
                        }
                    }));
        } catch (Throwable e){
            callback.onChunkRetrieved(ChunkResult.failedResult());
        }
    }

    /**
     * Only a 502 triggers logic.resetAllClients; a failure there is logged and not rethrown.
     */
    private void resetClientsOn502(Result result, String msg) {
        if (result.getResponse().getStatus() == 502) {
            try {
                LOG.warn(msg, result.getResponse().getStatus());
                logic.resetAllClients();
            } catch (Exception e) {
                LOG.warn(e, "Failed to reload agent clients");
            }
        }
    }

    /**
     * Adds the three version parameters to the given map and joins every pair as key=value with
     * '&'. Values are not URL-encoded and the order follows HashMap iteration.
     */
    private String formBasQueryParams(Map<String,String> params)
    {
        params.put(DC_VERSION_PARAM, Version.getRtaDcFirmareVersion().toString());
        params.put(DC_MIN_RTA_VERSION_PARAM, Version.getMinRtaVersion().toString());
        params.put(API_VERSION_PARAM, Version.getRtaApiVersion().toString());
        return params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }


    /**
     * Deletes local BAS data before marking the state Incompatible.
     */
    private void updateBasStateForUnsupportedVersion() {
        logic.getDockController().getBasLogic().deleteData();
        logic.getDockController().updateBasState(DockControllerBasState.Incompatible, false);
    }


    /**
     * Blocks the calling thread on send() with a 60-second timeout. Any 2xx status counts as
     * success, while exceptions and other statuses return false. The request is still tracked and
     * can be aborted by a fatal error.
     */
    public boolean uploadEvents(Events adto) {
        if (!loggedIn) {
            // If we aren't logged in the API key cannot be resolved and
            // the upload will fail.
            LOG.info("Failed to upload RTA event logs. Not logged in.");
            return false;
        }
        try {
            adto.setAgentId(logic.getAgentId());
            Response response = newRequest(BAS_URL + "/eventLogs", 60L)
                .method(HttpMethod.POST)
                .body(new StringRequestContent(APPLICATION_JSON, gson.toJson(adto)))
                .send();
            if (response.getStatus() >= 200 && response.getStatus() < 300) {
                LOG.info("Uploaded %s RTA events", adto.size());
                return true;
            }
            LOG.warn("Upload of RTA events failed with status %s", response.getStatus());
            return false;
        } catch (Throwable e) {
            LOG.info("Failed to upload RTA event logs : %s", e.getMessage());
            return false;
        }
    }

    private static class GenerateBasApiKeyAdto {
        public String agentId;
        public String did;
    }

    /**
     * Fire-and-forget. Only a 200 or 204 while CONNECTED applies the returned BAS configuration to
     * the dock controller, and other replies are fatal. An exception while building or sending is
     * only logged.
     */
    public void generateApiKey() {
        if (!loggedIn) {
            // If we aren't logged in the API key cannot be resolved and
            // the request will fail.
            return;
        }
        try {
            GenerateBasApiKeyAdto adto = new GenerateBasApiKeyAdto();
            adto.agentId = logic.getAgentId();
            adto.did = logic.getDockController().getDid();
            LOG.info("Retrieving RTA api key");
            newRequest(BAS_URL + "/generate", 60L)
                    .method(HttpMethod.POST)
                    .body(new StringRequestContent(APPLICATION_JSON, gson.toJson(adto)))
                    .send(agentOnComplete(new BufferingResponseListener() {
                        @Override
                        public void onComplete(Result result)
                        {
                            synchronized (ExternalAgentPollingClient.this) {
                                if (checkResponseSuccess("api key generation", result, SessionState.CONNECTED)) {
                                    int status = result.getResponse().getStatus();
                                    if (status >= 200 && status <= 299) {
                                        String content = getContentAsString();
                                        DockControllerBasConfiguration config = gson.fromJson(content, DockControllerBasConfiguration.class);
                                        logic.getDockController().updateBasConfiguration(config);
                                    } else {
                                        LOG.warn("Unexpected status retrieving RTA api key : %s", status);
                                    }
                                }
                            }
                        }
                    }));
            return;
        }  catch (Throwable e) {
            LOG.info("Failed generate RTA api key : %s", e.getMessage());
        }
    }

    public static class DcBasStatusAdto {
        public String agentId;
        public DockControllerBasState state;
        protected DcBasStatusAdto() {}
        public DcBasStatusAdto(String agentId, DockControllerBasState state)
        {
            this.agentId = agentId;
            this.state = state;
        }
    }

    /**
     * Confirmed by retrying. Each call replaces the previous 30-second check, and when the check
     * fires unconfirmed it calls this method again. Retries therefore continue every 30 seconds,
     * even while logged out, until a 2xx arrives. Nothing is sent while BAS is unsupported.
     */
    public synchronized void updateBasStatus(DockControllerBasState state) {
        LOG.trace("RTA state update : %s", state);
        if (!logic.isBasSupported()) {
            return;
        }
        if (basStateUpdateTask != null) {
            // cancel any outstanding update task
            basStateUpdateTask.cancel(false);
        }

        // Schedule a task which will be checked in a while to see if the
        // status update worked. If it hasn't been confirmed by the time the
        // retry task expires, update the value again
        AtomicBoolean updated = new AtomicBoolean(false);
        // The check runs on the executor without the lock before calling back into this
        // synchronized method.
        basStateUpdateTask = executor.schedule(() -> {
            basStateUpdateTask = null;
            if (!updated.get()) {
                LOG.warn("RTA state update to %s failed. Will try again.", state);
                updateBasStatus(state);
            }
        }, 30, TimeUnit.SECONDS);

        if (!loggedIn) {
            return;
        }
        newRequest(BAS_STATE_URL)
            .method(HttpMethod.POST)
            .body(new StringRequestContent(APPLICATION_JSON, gson.toJson(new DcBasStatusAdto(logic.getAgentId(), state))))
            .send(agentOnComplete(new BufferingResponseListener() {
                @Override
                public void onComplete(Result result) {
                    synchronized (ExternalAgentPollingClient.this) {
                        int status = result.getResponse().getStatus();
                        if (status >= 200 && status <= 299) {
                            updated.set(true);
                        }
                        // Passes false, so only a 401 or the wrong state affects the session;
                        // other failures are left to the retry timer.
                        checkResponse("rta state update", result, SessionState.CONNECTED, false);
                    }
                }
            }));
    }

    boolean shouldLogConnectionErrors()
    {
        return this.logic.shouldClientLogConnectionErrors();
    }

	/**
	 * The handler is called with the lock held. A 200 or 204 while CONNECTED is parsed into the
	 * certificate; a JSON error reports failure with its exception, and any other outcome reports
	 * failure with no cause.
	 */
	public void signCertificate(GenerateCertificatePurpose purpose, String csrPem,
			PollingClientSignCertificateResult pollingClientSignCertificateResultHandler) {
        ExternalAgentDeviceCsrAdto request = new ExternalAgentDeviceCsrAdto();
        request.agentId = logic.getAgentId();
        request.did = this.logic.getDockController().getDid();
        request.purpose = purpose;
        request.csr = csrPem;
        newRequest(SIGN_CERTIFICATE_URL)
        .method(HttpMethod.POST)
        .body(new StringRequestContent(APPLICATION_JSON, gson.toJson(request)))
        .send(agentOnComplete(new BufferingResponseListener() {
        	
            @Override
            public void onComplete(Result result)
            {
                synchronized (ExternalAgentPollingClient.this) {
                	
                    if (checkResponseSuccess("signing certificate", result, SessionState.CONNECTED)) {                    	
                    	try {
                            String content = getContentAsString();
                            X509CertificateAdto response = gson.fromJson(content, X509CertificateAdto.class);       
                            pollingClientSignCertificateResultHandler.success(response);
                        } catch (JsonSyntaxException t) {
                            LOG.error(t, "Failed to parse connection info bundle");
                            pollingClientSignCertificateResultHandler.fail("Failed to parse certificate ADTO response", t);
                        }
                    } else {
                    	pollingClientSignCertificateResultHandler.fail("Failed to fetch certificate response", null);
                    }
                }
            }
        }));
	}
}
