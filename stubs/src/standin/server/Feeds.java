/*
 * Stand-in for the command feeds of the management server that commands the dock controllers:
 * HTTP long-poll feeds and WebSocket feeds, the agents' subscriptions to them, and delivery of the
 * commands an operator queues for an agent.
 */
package standin.server;

import com.albenex.pss.dock.platform.util.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pss.org.eclipse.jetty.websocket.api.Session;
import pss.org.eclipse.jetty.websocket.api.WebSocketListener;
import pss.org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import pss.org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

final class Feeds {
    private static final Log LOG = Log.makeLog();
    static final String WS_PATH = "/api-ws-feeds";
    private static final long POLL_WAIT_MS = 25_000;
    private static final int KEEP_ALIVE_SECS = 20;

    /**
     * A feed's events not yet acknowledged, by event id; handedOut is the last one sent on its
     * WebSocket or answered to a poll; socket is set while a WebSocket carries it.
     */
    private static final class Feed {
        final String id = UUID.randomUUID().toString();
        final TreeMap<Integer, JsonObject> events = new TreeMap<>();
        int nextEventId = 1;
        int handedOut;
        Session socket;
    }

    private record Subscription(int id, Feed feed) {}

    private final Map<String, Feed> feeds = new ConcurrentHashMap<>();
    /** The latest subscription of each agent. */
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    /** Commands for agents without a live feed, delivered when they subscribe. */
    private final Map<String, JsonArray> waiting = new HashMap<>();
    private final ScheduledExecutorService timer;
    private int nextSubscriptionId = 1;

    Feeds() {
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "feed-timer");
            t.setDaemon(true);
            return t;
        });
        String keepAlive = message("KEEP_ALIVE", null, null);
        timer.scheduleAtFixedRate(() -> feeds.values().forEach(feed -> send(feed, keepAlive)), KEEP_ALIVE_SECS, KEEP_ALIVE_SECS, TimeUnit.SECONDS);
    }

    /** A new long-poll feed. */
    String create() {
        Feed feed = new Feed();
        feeds.put(feed.id, feed);
        return feed.id;
    }

    /**
     * Subscribes the agent to the feed (null for an unknown feed). Commands that the agent's previous
     * feed never handed out, and those waiting for it, go to the new one a second later: an agent
     * takes a WebSocket feed's events for its subscription only once it has the answer. Commands
     * handed out and not acknowledged are not sent again: one that ends the session before its ack
     * (new trust anchors rebuild the clients) would end each new session too.
     */
    synchronized Integer subscribe(String agentId, String feedId) {
        Feed feed = feeds.get(feedId);
        if (feed == null) {
            return null;
        }
        Subscription sub = new Subscription(nextSubscriptionId++, feed);
        Subscription old = subscriptions.put(agentId, sub);
        JsonArray commands = new JsonArray();
        if (old != null && old.feed != feed) {
            feeds.remove(old.feed.id);
            synchronized (old.feed) {
                for (JsonObject data : old.feed.events.tailMap(old.feed.handedOut, false).values()) {
                    data.entrySet().forEach(e -> commands.addAll(e.getValue().getAsJsonObject().getAsJsonArray("agentCommands")));
                }
                old.feed.events.clear();
            }
        }
        JsonArray waited = waiting.remove(agentId);
        if (waited != null) {
            commands.addAll(waited);
        }
        if (!commands.isEmpty()) {
            timer.schedule(() -> queue(agentId, commands), 1, TimeUnit.SECONDS);
        }
        return sub.id;
    }

    /** Queues commands for the agent: on its feed now, or when it next subscribes. */
    synchronized void queue(String agentId, JsonArray commands) {
        Subscription sub = subscriptions.get(agentId);
        if (sub == null || feeds.get(sub.feed.id) != sub.feed) {
            waiting.computeIfAbsent(agentId, a -> new JsonArray()).addAll(commands);
            LOG.info("%s commands wait for agent %s to subscribe", commands.size(), agentId);
        } else {
            deliver(sub, commands);
        }
    }

    private void deliver(Subscription sub, JsonArray commands) {
        Feed feed = sub.feed;
        JsonObject forSub = new JsonObject();
        forSub.add("agentCommands", commands);
        JsonObject data = new JsonObject();
        data.add(String.valueOf(sub.id), forSub);
        synchronized (feed) {
            int id = feed.nextEventId++;
            feed.events.put(id, data);
            feed.notifyAll();
            LOG.info("Event %s on feed %s: %s", id, feed.id, data);
            if (feed.socket != null) {
                feed.handedOut = id;
            }
            send(feed, message("EVENT_DATA", "eventData", eventSet(id, id + 1, data)));
        }
    }

    /**
     * Long poll: the first event from nextId on (earlier ones count as acknowledged), waiting for
     * one up to POLL_WAIT_MS, else an empty set. Null for an unknown feed.
     */
    JsonObject poll(String feedId, int nextId) throws InterruptedException {
        Feed feed = feeds.get(feedId);
        if (feed == null) {
            return null;
        }
        synchronized (feed) {
            feed.events.headMap(nextId).clear();
            long end = System.currentTimeMillis() + POLL_WAIT_MS;
            for (long left = POLL_WAIT_MS; feed.events.isEmpty() && left > 0; left = end - System.currentTimeMillis()) {
                feed.wait(left);
            }
            Map.Entry<Integer, JsonObject> e = feed.events.firstEntry();
            if (e != null) {
                feed.handedOut = e.getKey();
            }
            return e == null ? eventSet(nextId, nextId, new JsonObject()) : eventSet(e.getKey(), e.getKey() + 1, e.getValue());
        }
    }

    /** The servlet for WS_PATH: a logged-in caller gets a new feed carried by the WebSocket. */
    JettyWebSocketServlet servlet(Auth auth) {
        return new JettyWebSocketServlet() {
            @Override
            protected void configure(JettyWebSocketServletFactory factory) {
                factory.setIdleTimeout(Duration.ofSeconds(90));
                factory.setCreator((req, resp) -> {
                    if (auth.check(req.getHttpServletRequest(), null) != null) {
                        return new Socket();
                    }
                    try {
                        resp.sendError(401, "Not logged in");
                    } catch (IOException e) {
                        LOG.warn(e, "Could not refuse feed");
                    }
                    return null;
                });
            }
        };
    }

    /** Sends CREATE_RESPONSE on connect, then the feed's events; reads {"eventId":n} acks and {"keepAlive":true}. */
    private final class Socket implements WebSocketListener {
        private final Feed feed = new Feed();

        @Override
        public void onWebSocketConnect(Session session) {
            JsonObject response = new JsonObject();
            response.addProperty("feedId", feed.id);
            synchronized (feed) {
                feed.socket = session;
                feeds.put(feed.id, feed);
                send(feed, message("CREATE_RESPONSE", "response", response));
            }
        }

        @Override
        public void onWebSocketText(String text) {
            JsonElement ack = JsonParser.parseString(text).getAsJsonObject().get("eventId");
            if (ack != null) {
                synchronized (feed) {
                    feed.events.headMap(ack.getAsInt(), true).clear();
                }
            }
        }

        @Override
        public void onWebSocketClose(int status, String reason) {
            LOG.info("Feed %s closed: %s %s", feed.id, status, reason);
            feeds.remove(feed.id);
            synchronized (feed) {
                feed.socket = null;
            }
        }
    }

    private static void send(Feed feed, String text) {
        synchronized (feed) {
            if (feed.socket != null) {
                try {
                    feed.socket.getRemote().sendString(text);
                } catch (IOException e) {
                    LOG.warn("Could not send on feed %s: %s", feed.id, e);
                }
            }
        }
    }

    private static String message(String type, String field, JsonObject body) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        if (field != null) {
            m.add(field, body);
        }
        return m.toString();
    }

    private static JsonObject eventSet(int id, int nextId, JsonObject data) {
        JsonObject set = new JsonObject();
        set.addProperty("id", id);
        set.addProperty("nextId", nextId);
        set.add("data", data);
        return set;
    }
}
