package com.albenex.pss.discovery;

import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.leds.LedController;
import com.albenex.pss.dock.platform.discovery.leds.LedType;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds;
import com.albenex.pss.dock.platform.discovery.util.FileUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import pss.org.eclipse.jetty.server.Server;
import standin.platform.StandinPlatformProvider;
import standin.server.ManagementServer;

/**
 * A dock on the stand-in platform (a copy of stubs/dock in a folder of the test's) configured
 * through POST /configure against the stand-in management server, then started again as after the
 * reboot, as Main starts it. Tests queue commands and read what the dock posted through the
 * server's operator endpoints.
 */
class ConfiguredDock {
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    final Path root;
    final Path data;
    final Map<LedType, StatusLeds.Mode> leds = new ConcurrentHashMap<>();
    final int serverPort = freePort();
    Server server;
    IntelligentChargerBaseImpl dock;
    int httpPort;
    private ScheduledExecutorService executor;

    /** Copies the stand-in dock files into root/dock, installs the stand-in platform and starts the server. */
    ConfiguredDock(Path root, String... serverSettings) throws Exception {
        this.root = root.resolve("dock");
        this.data = root.resolve("server");
        Path stubs = Path.of("../stubs/dock");
        try (Stream<Path> files = Files.walk(stubs)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = this.root.resolve(stubs.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        System.setProperty("standin.root", this.root.toString());
        System.setProperty("standin.usbPort", String.valueOf(freePort()));
        PlatformUtil.init(new StandinPlatformProvider());
        startServer(serverSettings);
    }

    void startServer(String... settings) throws Exception {
        String[] args = Arrays.copyOf(settings, settings.length + 2);
        args[settings.length] = "port=" + serverPort;
        args[settings.length + 1] = "data=" + data;
        server = ManagementServer.start(args);
    }

    /** The agent part of a VMEX configuration for the stand-in server. */
    JsonObject vmexConfiguration(String feedStrategy) throws Exception {
        JsonObject agent = new JsonObject();
        agent.addProperty("apiHost", "localhost");
        agent.addProperty("apiPort", serverPort);
        agent.addProperty("apiSsl", false);
        agent.addProperty("apiKey", "abc");
        agent.addProperty("apiSecret", "123");
        agent.addProperty("apiAgentFeedStrategy", feedStrategy);
        JsonObject security = new JsonObject();
        security.addProperty("pemEncodedVmaCa", Files.readString(data.resolve("ca.pem")));
        JsonObject config = new JsonObject();
        config.add("agentConfiguration", agent);
        config.add("security", security);
        config.addProperty("networkType", "DHCP");
        config.addProperty("shortId", "DOCK1");
        return config;
    }

    /** Configures an open-mode dock with the given configuration, then boots it configured. */
    void configureAndBoot(JsonObject configuration) throws Throwable {
        boot();
        HttpResponse<String> rsp = HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + "/configure"))
                .POST(HttpRequest.BodyPublishers.ofString(configuration.toString())).build(), HttpResponse.BodyHandlers.ofString());
        if (rsp.statusCode() != 200) {
            throw new IllegalStateException("configure answered " + rsp.statusCode());
        }
        await(() -> commands().contains("reboot"), 10);
        reboot();
    }

    /** Configures the dock for the server's WebSocket feed, boots it and waits for its first status. */
    void connect() throws Throwable {
        configureAndBoot(vmexConfiguration("WEB_SOCKET"));
        await(() -> posted().has("status"), 20);
    }

    /** Stops the dock as a reboot does, and starts it again on its files. */
    void reboot() throws Throwable {
        dock.shutdown();
        executor.shutdownNow();
        Files.deleteIfExists(root.resolve("commands.log"));
        boot();
    }

    private void boot() throws Throwable {
        httpPort = freePort();
        System.setProperty("standin.httpPort", String.valueOf(httpPort));
        executor = Executors.newScheduledThreadPool(5);
        StatusLeds.AbstractLed[] recording = Arrays.stream(LedType.values()).map(type -> new StatusLeds.AbstractLed(type) {
            @Override
            protected void apply(StatusLeds.Mode mode) {
                leds.put(type, mode);
            }
        }).toArray(StatusLeds.AbstractLed[]::new);
        dock = new IntelligentChargerBaseImpl(FileUtil.readFile(PlatformUtil.getPath("/etc/pss/serial")), executor,
                PlatformUtil.newWatchdog(), new LedController(recording));
        dock.init();
    }

    void stop() throws Exception {
        dock.shutdown();
        executor.shutdownNow();
        server.stop();
    }

    String agentId() {
        return "dock_controller-" + dock.getDid();
    }

    /** Queues a command for this dock through the operator endpoint; answers the queued command with its id. */
    JsonObject queue(String command) throws Exception {
        String rsp = HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + serverPort + "/operator/commands?agentId=" + agentId()))
                .POST(HttpRequest.BodyPublishers.ofString(command)).build(), HttpResponse.BodyHandlers.ofString()).body();
        JsonElement queued = JsonParser.parseString(rsp);
        return (queued.isJsonArray() ? queued.getAsJsonArray().get(0) : queued).getAsJsonObject();
    }

    JsonObject posted() throws Exception {
        return JsonParser.parseString(HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + serverPort + "/operator/posted")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    /** Waits for the dock's response to the command with the given id and answers it. */
    JsonObject awaitResponse(int id, int seconds) throws Exception {
        JsonObject[] found = new JsonObject[1];
        await(() -> {
            JsonArray responses = posted().getAsJsonArray("commandResponses");
            for (int i = 0; responses != null && i < responses.size(); i++) {
                if (responses.get(i).getAsJsonObject().get("id").getAsInt() == id) {
                    found[0] = responses.get(i).getAsJsonObject();
                    return true;
                }
            }
            return false;
        }, seconds);
        return found[0];
    }

    /** Sends a request to the dock's plain HTTP connector. */
    HttpResponse<String> send(String method, String path, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    String commands() throws Exception {
        Path log = root.resolve("commands.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }

    interface Check {
        boolean test() throws Exception;
    }

    static void await(Check check, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.test()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out after " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }

    static int freePort() {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
