package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.external_agent.AgentServerTime;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.SslContextUtils;
import com.albenex.pss.dock.platform.discovery.leds.LedType;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds;
import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;
import com.albenex.pss.dock.platform.discovery.util.FileUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.api.ContentResponse;
import pss.org.eclipse.jetty.client.util.StringRequestContent;

/** J6, J7, J10: the configured dock's session with the management server and the commands it takes. */
class DockSessionTest {
    @TempDir
    Path dir;
    ConfiguredDock dock;

    @AfterEach
    void stop() throws Exception {
        dock.stop();
    }

    /**
     * A WebSocket session that loses its server and logs in again when it returns; a connection
     * info update, which rebuilds the HTTP clients under the live session; then the commands that
     * write the dock's files and restart or reboot it, each read back after the dock comes up again.
     */
    @Test
    void webSocketSessionRegistersAndTakesCommands() throws Throwable {
        dock = new ConfiguredDock(dir);
        JsonObject configuration = dock.vmexConfiguration("WEB_SOCKET");
        configuration.add("basBootstrapConfiguration", JsonParser.parseString("{\"apiKey\":\"boot\",\"apiSecret\":\"secret\","
                + "\"rtaVersion\":\"1.0.0\",\"minSupportedDCVersion\":\"1.0.0\"}"));
        dock.configureAndBoot(configuration);
        ConfiguredDock.await(() -> dock.posted().has("status") && dock.leds.get(LedType.comms) == StatusLeds.Mode.on, 20);

        dock.server.stop();
        ConfiguredDock.await(() -> dock.leds.get(LedType.comms) == StatusLeds.Mode.blinkSlow, 10);
        dock.startServer();
        ConfiguredDock.await(() -> dock.posted().has("register") && dock.leds.get(LedType.comms) == StatusLeds.Mode.on, 20);

        // The restarted server signs its connection info with a new key; the update must apply it.
        String signature = JsonParser.parseString(ConfiguredDock.HTTP.send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + dock.serverPort + "/api/connection-info")).build(), HttpResponse.BodyHandlers.ofString())
                .body()).getAsJsonObject().get("signature").getAsString();
        assertNotEquals(signature, dock.dock.getConnectionInfo().signature);
        // Its response can be lost: the rebuilt HTTP clients end the session (see the certificate
        // below), so the next command waits for the dock's next login.
        int logins = dock.posted().getAsJsonArray("register").size();
        dock.queue(dockCommand("CONNECTION_INFO_UPDATED", null));
        ConfiguredDock.await(() -> signature.equals(dock.dock.getConnectionInfo().signature)
                && dock.posted().getAsJsonArray("register").size() > logins, 20);

        assertTrue(run(dockCommand("SET_DC_SETTINGS",
                "\"dcSettings\":{\"acsConnectorPolicy\":\"HTTP_ONLY\",\"switchToBasModeTimeout\":6,\"switchToVmModeTimeout\":7}")).get("success").getAsBoolean());
        assertTrue(dock.dock.hasBasBootstrapConfig());
        assertTrue(run(dockCommand("DC_DISABLE_BAS", null)).get("success").getAsBoolean());
        restartedAfter("restart");
        assertEquals(7, dock.dock.getDockControllerSettings().switchToVmModeTimeout);
        assertFalse(dock.dock.hasBasBootstrapConfig());

        // ACS over HTTPS only, after the reboot it asks for: a listed device opens its dev agent on the secure connector alone.
        assertTrue(run(dockCommand("SET_DC_SETTINGS", "\"dcSettings\":{\"acsConnectorPolicy\":\"HTTPS_ONLY\"}")).get("success").getAsBoolean());
        restartedAfter("reboot");
        dock.send("PUT", "/update", "{\"devices\":[{\"did\":\"aa:01\",\"type\":\"pss\",\"mode\":\"dev_agent\",\"interfaceIpAddress\":\"192.0.2.77\"}]}");
        String open = "{\"did\":\"aa:01\"}";
        assertNotEquals(200, dock.send("POST", "/devagent/open", open).statusCode());
        ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
        HttpClient tls = HttpUtil.createHttpClient(timers, null, SslContextUtils.getClientSslContextFactory(null));
        tls.start();
        ContentResponse secure = tls.POST("https://localhost:" + dock.dock.getAcsPorts().httpsPort() + "/devagent/open").body(new StringRequestContent(open)).send();
        tls.stop();
        timers.shutdownNow();
        assertEquals(200, secure.getStatus(), secure.getContentAsString());
        assertTrue(secure.getContentAsString().contains("\"connectHost\":\"192.0.2.77\""));

        // The same CA in another form counts as a new one.
        String pem = Files.readString(dock.data.resolve("ca.pem")).replace("\n", "\r\n");
        JsonObject enroll = JsonParser.parseString(dockCommand("VMA_ENROLL", null)).getAsJsonObject();
        enroll.addProperty("pem", pem);
        assertTrue(run(enroll.toString()).get("success").getAsBoolean());
        restartedAfter("reboot");
        assertEquals(pem, dock.dock.getConfig().getPemEncodedVmaCa());

        JsonObject config = dock.vmexConfiguration("WEB_SOCKET");
        config.remove("security");
        config.addProperty("shortId", "DOCK2");
        assertTrue(run(dockCommand("SET_DC_CONFIG", "\"dcConfig\":" + config)).get("success").getAsBoolean());
        restartedAfter("reboot");
        assertEquals("DOCK2", dock.dock.getShortId());
        assertEquals(pem, dock.dock.getConfig().getPemEncodedVmaCa());

        assertTrue(run(dockCommand("RESTART", null)).get("success").getAsBoolean());
        ConfiguredDock.await(() -> dock.commands().contains("reboot"), 10);
    }

    /**
     * A long-poll session of a dock that starts without settings: server time zone, numbered status
     * posts, untargeted rate limits, connection tests, a logs upload, a client certificate, new
     * settings and an RTA bootstrap key; then the escalation rules for a connection timeout.
     */
    @Test
    void longPollSessionRunsCommands() throws Throwable {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            dock = new ConfiguredDock(dir);
            // An empty settings file: the dock starts without settings.
            Files.write(Files.createDirectories(dock.root.resolve("data/pss")).resolve("dc-settings.1"), new byte[0]);
            dock.configureAndBoot(dock.vmexConfiguration("LONG_POLL"));
            ConfiguredDock.await(() -> "330".equals(AgentServerTime.getTimezoneOffset()) && dock.leds.get(LedType.comms) == StatusLeds.Mode.on, 20);
        } finally {
            TimeZone.setDefault(zone);
        }

        assertTrue(run("{\"type\":\"RATE_LIMIT\",\"rate\":{\"enable\":true,\"kilobits\":500}}").get("success").getAsBoolean());
        assertTrue(run("{\"type\":\"RATE_LIMIT\",\"rate\":{\"enable\":false}}").get("success").getAsBoolean());
        assertTrue(dock.commands().matches("(?s).*tc-configure\\.sh 500\n.*tc-configure\\.sh reset\n.*"));
        JsonObject reachable = run(dockCommand("TEST_CONNECTION", testConnection(dock.serverPort)));
        assertTrue(reachable.getAsJsonObject("testConnectionResult").get("success").getAsBoolean());
        JsonObject unreachable = run(dockCommand("TEST_CONNECTION", testConnection(ConfiguredDock.freePort())));
        assertFalse(unreachable.getAsJsonObject("testConnectionResult").get("success").getAsBoolean());
        assertEquals("TEST_CONNECTION_FAILED", unreachable.getAsJsonObject("error").get("code").getAsString());
        assertTrue(run(dockCommand("UPLOAD_LOGS", "\"url\":\"/api-upload/logs.zip\"")).get("success").getAsBoolean());
        String upload = dock.posted().getAsJsonArray("uploads").get(0).getAsJsonObject().get("file").getAsString();
        try (ZipFile zip = new ZipFile(upload)) {
            assertNotNull(zip.getEntry("journal.txt"));
        }
        List<Integer> sequence = dock.posted().getAsJsonArray("status").asList().stream()
                .map(s -> s.getAsJsonObject().get("sequenceNumber").getAsInt()).collect(Collectors.toList());
        assertEquals(IntStream.rangeClosed(1, sequence.size()).boxed().collect(Collectors.toList()), sequence);

        // The new certificate rebuilds the HTTP clients, which ends the session and may lose the
        // command's response; the first status after the next login (number 1) carries the
        // certificate. The ended session's last status may carry it too, but a command queued then
        // can go to that session's feed and be lost with it.
        int statuses = dock.posted().getAsJsonArray("status").size();
        dock.queue(dockCommand("GENERATE_CERTIFICATE", "\"purpose\":\"client\",\"keySpec\":{\"x500NameMap\":{\"CN\":\"dock\"}}"));
        ConfiguredDock.await(() -> {
            JsonObject posted = dock.posted();
            if (!posted.has("signedCertificates")) {
                return false;
            }
            String thumbprint = "\"thumbprint\":\"" + posted.getAsJsonArray("signedCertificates").get(0).getAsJsonObject()
                    .get("thumbprint").getAsString() + "\"}";
            return posted.getAsJsonArray("status").asList().stream().skip(statuses)
                    .anyMatch(s -> s.getAsJsonObject().get("sequenceNumber").getAsInt() == 1 && s.toString().contains(thumbprint));
        }, 20);
        assertTrue(dock.posted().getAsJsonArray("status").toString().contains("\"client\":{\"certificates\":[\"-----BEGIN CERTIFICATE-----"));

        assertTrue(run(dockCommand("SET_DC_SETTINGS", "\"dcSettings\":{\"switchToBasModeTimeout\":4,\"switchToVmModeTimeout\":7,"
                + "\"basDownloadChunkDelayMs\":100,\"basMaxDownloadChunkSize\":1048576}")).get("success").getAsBoolean());
        assertEquals(7, dock.dock.getDockControllerSettings().switchToVmModeTimeout);

        assertTrue(run(dockCommand("SET_DC_BAS_CONFIG", "\"dcBasConfig\":{\"apiKey\":\"boot\",\"apiSecret\":\"secret\","
                + "\"rtaVersion\":\"1.0.0\",\"minSupportedDCVersion\":\"1.0.0\"}")).get("success").getAsBoolean());
        try (Stream<Path> files = Files.list(FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE.getParent())) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("bas-bootstrap")));
        }
        ConfiguredDock.await(() -> dock.commands().lines().anyMatch("restart"::equals), 10);

        // Escalation on a connection timeout: the first restarts the program, the thirtieth reboots.
        Files.deleteIfExists(FileSystemUtil.RESTARTS_FILE);
        Files.delete(dock.root.resolve("commands.log"));
        assertTrue(dock.dock.agentConnectionTimeout());
        assertEquals("1", FileUtil.readFile(FileSystemUtil.RESTARTS_FILE));
        ConfiguredDock.await(() -> dock.commands().lines().anyMatch("restart"::equals), 5);
        assertFalse(dock.commands().lines().anyMatch("reboot"::equals));
        FileUtil.atomicWrite(FileSystemUtil.RESTARTS_FILE, "30\n");
        assertTrue(dock.dock.agentConnectionTimeout());
        assertEquals("31", FileUtil.readFile(FileSystemUtil.RESTARTS_FILE));
        assertTrue(dock.commands().lines().anyMatch("reboot"::equals));
    }

    /** Waits for the dock to ask for the restart or reboot, starts it again and waits until it is connected. */
    private void restartedAfter(String command) throws Throwable {
        ConfiguredDock.await(() -> dock.commands().lines().anyMatch(command::equals), 20);
        dock.reboot();
        ConfiguredDock.await(() -> dock.leds.get(LedType.comms) == StatusLeds.Mode.on, 20);
    }

    private String dockCommand(String type, String fields) {
        return "{\"type\":\"" + type + "\",\"did\":\"" + dock.dock.getDid() + "\"" + (fields == null ? "" : "," + fields) + "}";
    }

    private static String testConnection(int port) {
        return "\"dcConfig\":{\"agentConfiguration\":{\"apiHost\":\"localhost\",\"apiPort\":" + port + ",\"apiSsl\":false}}";
    }

    /** Queues the command and answers the dock's response to it. */
    private JsonObject run(String command) throws Exception {
        return dock.awaitResponse(dock.queue(command).get("id").getAsInt(), 20);
    }
}
