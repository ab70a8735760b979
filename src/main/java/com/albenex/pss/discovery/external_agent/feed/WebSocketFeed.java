/*
 * Runs a server event feed over a Jetty websocket. setup derives a ws or wss URL, copies the HTTP
 * client's cookies onto the upgrade request and connects with this object as listener. Text frames
 * parse as Message: CREATE_RESPONSE stores the feed id and calls onReady, EVENT_DATA dispatches
 * entries to handlers by subscription id and then acks, SESSION_EXPIRED ends the feed. After
 * connect, a task every 30 seconds kicks the watchdog, checks for contact within 45 seconds and
 * sends a keep-alive. All failure paths end in teardown, which runs once and reports its reason to
 * onClose.
 */
package com.albenex.pss.discovery.external_agent.feed;

import com.albenex.pss.discovery.external_agent.dto.CreateFeedResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventSetAdto;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.dock.platform.util.Log;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.websocket.api.Session;
import pss.org.eclipse.jetty.websocket.api.WebSocketListener;
import pss.org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import pss.org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Implementation of {@link Feed} based on Jetty websocket client.
 */
public class WebSocketFeed implements Feed, WebSocketListener {

    private static final Log LOG = Log.makeLog();

    /**
     * Sent on each keep-alive tick; the server's own KEEP_ALIVE messages only refresh lastContact.
     */
    private static final String KEEP_ALIVE_MESSAGE = "{\"keepAlive\":true}";

    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";

    private final ScheduledExecutorService executor;
    private final HttpClient httpClient;
    private final WebSocketClient wsClient;
    private final Gson gson;
    private final Watchdog watchdog;
    private final Consumer<String> onReady;
    private final Consumer<FeedCloseReason> onClose;

    private Session session;

    /**
     * One handler per subscription id; putting the same id again replaces the earlier handler, and
     * teardown clears the map.
     */
    private final ConcurrentHashMap<Integer, Consumer<FeedEventAdto>> subscriptionHandlers = new ConcurrentHashMap<>();

    /**
     * Null until the server's CREATE_RESPONSE arrives, so getId returns null before then.
     */
    private String id;

    /**
     * The next pending keep-alive; each run replaces it with the one it schedules, so teardown
     * cancels whichever is queued.
     */
    private ScheduledFuture<?> keepAliveTask;

    /**
     * Set at construction so the idle check never sees null; refreshed on connect and on every
     * text frame.
     */
    private Instant lastContact = Instant.now();

    /**
     * Read and written only inside the synchronized teardown, which it makes run once across
     * close, error, idle and expiry paths.
     */
    private boolean closed;

    public WebSocketFeed(ScheduledExecutorService executor, HttpClient httpClient, Gson gson, Watchdog watchdog,
            Consumer<String> onReady, Consumer<FeedCloseReason> onClose) {
        this.executor = executor;
        this.httpClient = httpClient;
        // Wraps the same HttpClient whose cookie store setup copies, so both share connection
        // settings.
        wsClient = new WebSocketClient(httpClient);
        this.gson = gson;
        this.watchdog = watchdog;
        this.onReady = onReady;
        this.onClose = onClose;
    }

    @Override
    public void setup(String serverUrl) {
        // Called outside the try, so a URL with another scheme throws IllegalArgumentException to
        // the caller instead of tearing down.
        String wsUrl = buildWsUrl(serverUrl);

        try {
            wsClient.start();

            ClientUpgradeRequest upgradeRequest = new ClientUpgradeRequest();
            // copy cookies from HTTP client, to retain session across ops
            upgradeRequest.setCookies(httpClient.getCookieStore().getCookies());

            // The returned future is not awaited, so only exceptions thrown here land in the catch
            // as INITIAL_CONNECTION_FAILED; later outcomes arrive through the listener callbacks.
            wsClient.connect(this, new URI(wsUrl), upgradeRequest);
        }
        catch (Exception e) {
            LOG.error(e, "Failed to establish websocket connection to server at '%s'", serverUrl);
            teardown(FeedCloseReason.INITIAL_CONNECTION_FAILED);
        }
    }

    private static String buildWsUrl(String httpUrl) {
        if (httpUrl.startsWith(HTTP_SCHEME)) {
            return "ws://" + httpUrl.substring(HTTP_SCHEME.length());
        }
        else if (httpUrl.startsWith(HTTPS_SCHEME)) {
            return "wss://" + httpUrl.substring(HTTPS_SCHEME.length());
        }
        else {
            throw new IllegalArgumentException("Invalid scheme for URL '" + httpUrl + "'");
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void addSubscription(int subscriptionId, Consumer<FeedEventAdto> handler) {
        // Can be called before or after connecting; event entries whose id has no handler are
        // skipped.
        subscriptionHandlers.put(subscriptionId, handler);
    }

    /**
     * The first reason wins and later calls return at once. closed is set before the session is
     * closed, so a close callback triggered from here, even on this thread since the lock is
     * reentrant, returns early. It then closes with normal-closure code 1000 and the reason name,
     * stops the client, drops handlers, cancels the queued keep-alive and finally calls onClose
     * while still holding the lock.
     */
    public synchronized void teardown(FeedCloseReason reason) {
        if (closed) {
            return;
        }

        LOG.info("Tearing down feed: %s", reason);
        closed = true;

        if (session != null && session.isOpen()) {
            session.close(1000, reason.name());
        }

        try {
            wsClient.stop();
        }
        catch (Exception e) {
            LOG.error(e, "Failed to stop websocket client");
        }

        subscriptionHandlers.clear();

        if (keepAliveTask != null) {
            // false leaves a keep-alive run already in progress uninterrupted.
            keepAliveTask.cancel(false);
        }

        onClose.accept(reason);
    }

    @Override
    public void onWebSocketBinary(byte[] bytes, int offset, int len) {
        // Binary frames are logged and dropped; the feed stays open.
        LOG.warn("Received unexpected binary message over feed");
    }

    @Override
    public void onWebSocketConnect(Session session) {
        this.session = session;
        this.lastContact = Instant.now();

        // The first keep-alive fires 30 seconds after the handshake; it captures this session for
        // all later sends.
        keepAliveTask = executor.schedule(() -> sendKeepAlive(session), 30, TimeUnit.SECONDS);
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        LOG.info("Feed websocket closed %s: '%s'", statusCode, reason);
        // A close from either side ends the feed as CONNECTION_CLOSED; after an earlier teardown
        // this is a no-op.
        teardown(FeedCloseReason.CONNECTION_CLOSED);
    }

    @Override
    public void onWebSocketError(Throwable throwable) {
        LOG.error(throwable, "Error in websocket connection");
        teardown(FeedCloseReason.CONNECTION_CLOSED);
    }

    /*
     * Message handling
     */

    @Override
    public void onWebSocketText(String text) {
        // Updated before parsing, so every text frame counts as contact for the 45-second idle
        // check.
        lastContact = Instant.now();

        Message message = gson.fromJson(text, Message.class);
        // A type this client does not know reads as null and is ignored.
        if (message.type == null) {
            return;
        }

        switch (message.type) {
            case CREATE_RESPONSE -> {
                handleCreateResponse(message);
            }
            case EVENT_DATA -> {
                handleEventData(message);
            }
            case SESSION_EXPIRED -> {
                handleSessionExpired();
            }
            case KEEP_ALIVE -> {
                handleKeepAlive();
            }
        }
    }

    private void handleCreateResponse(Message message) {
        // onReady runs synchronously with the new id before the log line.
        id = message.response.feedId;
        onReady.accept(id);
        LOG.info("Feed ID '%s' ready", id);
    }

    private void handleEventData(Message message) {
        // A missing eventData ends the whole feed rather than skipping the frame, and no ack is
        // sent.
        if (message.eventData == null) {
            LOG.warn("Malformed message from server is missing 'eventData' field: '%s'", gson.toJson(message));
            teardown(FeedCloseReason.BAD_EVENT_DATA);
            return;
        }

        // Each entry is one event for one subscription id; e.g. data {3: e1, 7: e2} with only 3
        // registered delivers e1 and skips e2. The set is acked once afterwards even if no handler
        // matched or data was null.
        if (message.eventData.data != null) {
            for (Map.Entry<Integer, FeedEventAdto> entry : message.eventData.data.entrySet()) {
                Consumer<FeedEventAdto> handler = subscriptionHandlers.get(entry.getKey());

                if (handler != null) {
                    handler.accept(entry.getValue());
                }
            }
        }

        sendAckForEvent(message.eventData.id);
    }

    private void handleKeepAlive() {
        // Nothing more to do, because onWebSocketText already refreshed lastContact.
        LOG.trace("Received keep alive from server");
    }

    private void handleSessionExpired() {
        teardown(FeedCloseReason.SESSION_EXPIRED);
    }

    /*
    Keep alive / watchdog
    */

    private void sendKeepAlive(Session session) {
        // The watchdog is optional; when present it is kicked under 'agent-feed-ws-keepalive' with
        // 30, the same figure as the reschedule delay.
        if (watchdog != null) {
            LOG.trace("Kicking watchdog");
            watchdog.kickPeriodically("agent-feed-ws-keepalive", 30);
        }

        // until truncates to whole seconds, so contact at t=0 and a run at t=45.9 s gives 45 and
        // passes; 46 or more tears down as CONNECTION_IDLE and stops rescheduling.
        if (this.lastContact.until(Instant.now(), ChronoUnit.SECONDS) > 45) {
            LOG.error("Last contact from server was at %s - closing feed", this.lastContact);
            teardown(FeedCloseReason.CONNECTION_IDLE);
            return;
        }

        try {
            // A failed send is only logged; the chain continues, and the idle check decides when
            // to give up.
            session.getRemote().sendString(KEEP_ALIVE_MESSAGE);
        }
        catch (IOException e) {
            LOG.error(e, "Failed to send keep alive");
        }

        // Rescheduled from inside each run, so ticks fall 30 seconds after the previous run rather
        // than at a fixed rate.
        keepAliveTask = executor.schedule(() -> sendKeepAlive(session), 30, TimeUnit.SECONDS);
    }

    private void sendAckForEvent(int eventId) {
        // Skips the ack without logging when there is no session yet or it has closed, e.g. a
        // frame handled after teardown.
        if (session == null || !session.isOpen()) {
            return;
        }

        LOG.trace("Sending ack for event %s", eventId);

        try {
            EventAck ack = new EventAck(eventId);
            // With Gson's default field naming the ack reads {"eventId":N}.
            session.getRemote().sendString(gson.toJson(ack));
        }
        catch (IOException e) {
            LOG.error(e, "Failed to send ack message for event %s", eventId);
        }
    }

    /*
    DTOs
    */

    private enum MessageType {
        /**
         * The switch in onWebSocketText has no default, so a constant added here without a
         * matching case is dropped silently.
         */
        CREATE_RESPONSE, EVENT_DATA, SESSION_EXPIRED, KEEP_ALIVE
    }

    private static class Message {
        // to allow constructions by GSON
        protected Message() {

        }

        public Message(MessageType type) {
            this.type = type;
        }

        public MessageType type;

        /**
         * Only the field matching type is read: response for CREATE_RESPONSE, eventData for
         * EVENT_DATA.
         */
        public CreateFeedResponseAdto response;

        public FeedEventSetAdto eventData;
    }

    private static class EventAck {
        EventAck(int eventId) {
            this.eventId = eventId;
        }

        int eventId;
    }

}
