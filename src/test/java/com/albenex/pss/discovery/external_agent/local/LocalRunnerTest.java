/*
 * Runs the local agent client against a management server started on localhost:9080 and checks the
 * whole path: login, a WebSocket feed subscription, and delivery of a command queued through the
 * operator endpoint. An anonymous LocalExternalAgentLogic subclass signals connection through a
 * latch and hands each command event to a queue, so the main thread can wait with timeouts. Two
 * Jetty HTTP clients with digest authentication share one scheduled executor and are wrapped in
 * the trust-anchor provider that ExternalAgentPollingClient uses. The finally block stops the
 * executor, both clients and the server whether or not the assertions pass.
 */
package com.albenex.pss.discovery.external_agent.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.HttpClientWithDynamicTrustAnchorsProviderImpl;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto.CommandType;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.SslContextUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;
import pss.org.eclipse.jetty.server.Server;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;
import standin.server.ManagementServer;

/**
 * J16: the local runner's client, wired as LocalExternalAgentClientRunner.main wires it (main
 * itself cannot be stopped), against the stand-in server on the runner's fixed localhost:9080.
 */
class LocalRunnerTest {
    /**
     * Used both as the client's base URL and for the operator endpoints called directly, so both
     * reach the same server.
     */
    private static final String URL = "http://localhost:9080";

    @Test
    void logsInSubscribesOnWebSocketFeedAndTakesQueuedCommand(@TempDir Path dir) throws Exception {
        // Skips rather than fails when either port is taken; 8080 is checked too because the
        // agent's own HTTP server is reached there below.
        assumeTrue(free(9080) && free(8080), "the runner's fixed ports 9080 and 8080 are in use");
        Server server = ManagementServer.start("port=9080", "data=" + dir);
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);
        // Stays null until construction succeeds, so the finally block stops clients only when a
        // provider exists.
        HttpClientWithDynamicTrustAnchorsProviderImpl provider = null;
        try {
            CountDownLatch connected = new CountDownLatch(1);
            BlockingQueue<FeedEventAdto> received = new LinkedBlockingQueue<>();
            LocalIntelligentChargerBase dock = new LocalIntelligentChargerBase("Local-Agent-Runner", "L123456");
            // Each override calls super first so the agent keeps its normal behaviour, then
            // signals the test.
            LocalExternalAgentLogic logic = new LocalExternalAgentLogic(dock, "Local-Agent-Runner") {
                @Override
                public void connected() {
                    super.connected();
                    connected.countDown();
                }

                @Override
                public void commandsReceived(FeedEventAdto event) {
                    super.commandsReceived(event);
                    received.add(event);
                }
            };
            DigestAuthentication digestAuth = new DigestAuthentication(new URI(URL), "API Login", "abc", "123");
            SslContextFactory.Client sslContext = SslContextUtils.getClientSslContextFactory(null);
            // The bulk client is a second instance with the same executor, auth and TLS settings;
            // both are started before going into the provider.
            HttpClient http = HttpUtil.createHttpClient(executor, digestAuth, sslContext);
            HttpClient bulk = HttpUtil.createHttpClient(executor, digestAuth, sslContext);
            http.start();
            bulk.start();
            provider = new HttpClientWithDynamicTrustAnchorsProviderImpl(http, bulk, digestAuth, executor, null, result -> {});
            // The WEB_SOCKET strategy has the client take feed events over a WebSocket rather than
            // long polling.
            ExternalAgentPollingClient client = new ExternalAgentPollingClient(logic, provider, executor,
                    new LocalWatchdog(), "local-agent-runner", URL, true, AgentConfiguration.AgentFeedStrategy.WEB_SOCKET, null);
            client.fetchConnectionInfoAndLogin(false);

            // Waits up to 20 seconds for connected() to fire.
            assertTrue(connected.await(20, TimeUnit.SECONDS), "not connected");
            // Its HTTP server has no dock controller, so it offers no mass storage logging.
            assertEquals(405, java.net.http.HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:8080/mass_storage_logging"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"status\":\"started\"}")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
            // The server's posted listing must include the did this agent registered with.
            String posted = send(HttpRequest.newBuilder(URI.create(URL + "/operator/posted")));
            assertTrue(posted.contains("\"did\":\"Local-Agent-Runner\""), posted);
            // Queues an UPLOAD_LOGS command with id 7 for this agent's id, which must then arrive
            // over the feed.
            send(HttpRequest.newBuilder(URI.create(URL + "/operator/commands?agentId=" + logic.getAgentId()))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"UPLOAD_LOGS\",\"id\":7}")));
            // poll returns null on timeout, hence the assertNotNull before reading the command.
            FeedEventAdto event = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(event, "no command on the feed");
            assertEquals(7, event.agentCommands.get(0).id);
            assertEquals(CommandType.UPLOAD_LOGS, event.agentCommands.get(0).type);
        } finally {
            // The shared executor goes first, then both Jetty clients, then the server.
            executor.shutdownNow();
            if (provider != null) {
                provider.getClient().stop();
                provider.getBulkClient().stop();
            }
            server.stop();
        }
    }

    /**
     * Uses a fresh JDK HTTP client per call, without digest authentication.
     */
    private static String send(HttpRequest.Builder request) throws Exception {
        return java.net.http.HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Probes a port by binding and at once closing it; any IOException counts as not free.
     */
    private static boolean free(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
