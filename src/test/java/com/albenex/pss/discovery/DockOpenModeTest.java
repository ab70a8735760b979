/*
 * Copies the dock file tree into a temporary root, points the platform layer at it and boots an
 * IntelligentChargerBaseImpl, then drives the dock only from outside. It sends HTTP requests to
 * the dock's port, writes presses to the button input device and reads commands.log for the shell
 * commands the dock issued. Recording LEDs capture every LED mode in the shared leds map. All
 * tests share one root, one command log and these static fields. A test whose dock has reset or
 * been configured leaves later tests to call boot again, which takes a new port and a new
 * executor.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.util.NetworkUtil;
import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.leds.LedController;
import com.albenex.pss.dock.platform.discovery.leds.LedType;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds.Mode;
import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;
import com.albenex.pss.dock.platform.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.platform.ButtonPress;
import standin.platform.StandinPlatformProvider;

/**
 * The dock controller in open mode, started as Main starts it on the stand-in platform (a copy of
 * stubs/dock) and driven over its HTTP server and the RESET button FIFO. A reboot stops the HTTP
 * server, so the tests run in order and the dock is started again, as after a reboot, where needed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DockOpenModeTest {

    /**
     * Resolved against the working directory.
     */
    private static final Path STUBS = Path.of("../stubs/dock");

    /**
     * Static because the BeforeAll hook needs it; every test sees the same tree.
     */
    @TempDir
    static Path root;

    /**
     * Written from the dock's threads through the recording LEDs and read by the test thread, so
     * the map is concurrent.
     */
    private static final Map<LedType, Mode> leds = new ConcurrentHashMap<>();
    /**
     * Each boot adds its executor here; the executors of earlier boots are shut down only in stop.
     */
    private static final List<ScheduledExecutorService> executors = new ArrayList<>();
    private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static IntelligentChargerBaseImpl dock;
    private static String serial;
    private static int port;

    @BeforeAll
    static void start() throws Throwable {
        // Files.walk yields a directory before its contents, so each folder exists before files
        // are copied into it. Converting the relative path to a string lets it resolve against
        // root, which may be on another file system.
        try (Stream<Path> files = Files.walk(STUBS)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(STUBS.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        // Set before PlatformUtil.init and boot, and cleared only in stop.
        System.setProperty("standin.root", root.toString());
        PlatformUtil.init(new StandinPlatformProvider());
        boot();
    }

    @AfterAll
    static void stop() {
        // Only the dock from the latest boot is shut down here.
        dock.shutdown();
        executors.forEach(ExecutorService::shutdownNow);
        System.clearProperty("standin.root");
        System.clearProperty("standin.httpPort");
    }

    /** Starts the dock as Main does, on a free port, with LEDs that record their mode. */
    private static void boot() throws Throwable {
        // Binding port 0 gets a free port from the system, which is released at once so the dock
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("standin.httpPort", String.valueOf(port));
        // A fresh pool of five threads for each boot.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);
        executors.add(executor);
        serial = FileUtil.readFile(PlatformUtil.getPath("/etc/pss/serial"));
        // One recording LED per LedType, so every mode change lands in leds under its type. The
        // map is never cleared, so after a new boot it still holds the modes left by the last
        // dock.
        StatusLeds.AbstractLed[] recording = Arrays.stream(LedType.values()).map(type -> new StatusLeds.AbstractLed(type) {
            @Override
            protected void apply(Mode mode) {
                leds.put(type, mode);
            }
        }).toArray(StatusLeds.AbstractLed[]::new);
        dock = new IntelligentChargerBaseImpl(serial, executor, PlatformUtil.newWatchdog(), new LedController(recording));
        dock.init();
    }

    @Test
    @Order(1)
    void startsInOpenMode() throws Exception {
        // Open mode flushes the allow chain once, accepts discovery UDP on eth0 and TCP to the
        // HTTP port, adds no output rule and blinks the system LED slowly.
        assertEquals(FileUtil.readFile(PlatformUtil.getPath("/etc/pss/did")), dock.getDid());
        assertTrue(Files.exists(root.resolve("run/pss-discovery/http-server-ready")));
        assertEquals(1, count("nft flush chain inet filter input_allow_pss"));
        assertTrue(recorded("iifname eth0 udp dport " + PlatformUtil.getDiscoveryClientPort() + " accept"));
        assertTrue(recorded("tcp dport " + port + " accept"));
        assertFalse(recorded("output_allow_pss"));
        assertEquals(Mode.blinkSlow, leds.get(LedType.system));
        // No agent has tried to log in, so there is no startup log to offer.
        assertEquals(204, get("/startuplog").statusCode());
        // /netinfo is checked only when pss-netinfo.sh is found as an executable on PATH.
        if (Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(dir -> Files.isExecutable(Path.of(dir, "pss-netinfo.sh")))) {
            HttpResponse<String> netinfo = get("/netinfo");
            assertEquals(200, netinfo.statusCode());
            assertFalse(netinfo.body().isEmpty());
        }
    }

    @Test
    @Order(2)
    void ipv4LedFollowsEth0() throws Exception {
        // The expected mode depends on the machine: slow blink if eth0 has an IPv4 address, off
        // otherwise.
        Mode expected = NetworkUtil.hasIpv4Address("eth0") ? Mode.blinkSlow : Mode.off;
        waitFor(() -> leds.get(LedType.comms) == expected);
    }

    @Test
    @Order(3)
    void massStorageLoggingDrivesSystemLed() throws Exception {
        // started switches to fast blink, and unplugged returns to slow blink at once. After
        // stopped the fast blink stays and slow blink only comes later, hence waitFor. An unknown
        // status gets 400.
        assertEquals(200, massStorage("started"));
        assertEquals(Mode.blinkFast, leds.get(LedType.system));
        assertEquals(200, massStorage("unplugged"));
        assertEquals(Mode.blinkSlow, leds.get(LedType.system));
        massStorage("started");
        assertEquals(200, massStorage("stopped"));
        assertEquals(Mode.blinkFast, leds.get(LedType.system));
        waitFor(() -> leds.get(LedType.system) == Mode.blinkSlow);
        assertEquals(400, massStorage("paused"));
    }

    @Test
    @Order(4)
    void resetHeldFiveSecondsFactoryResets() throws Exception {
        Path config = plantConfig();
        // A quick tap: its press and release reach the device together.
        Files.write(root.resolve("dev/input/event0"), ByteBuffer.allocate(32).put(ButtonPress.event(1)).put(ButtonPress.event(0)).array());
        Thread.sleep(500);
        // The second argument is the hold time in seconds: 1, then 5.5, the only hold longer than
        // five seconds.
        ButtonPress.main(new String[] { root.toString(), "1" });
        Thread.sleep(200);
        ButtonPress.main(new String[] { root.toString(), "5.5" });
        // The tap and the first press, released after 1 s, would have reset before the second one did.
        waitFor(() -> count("reboot factory-reset") > 0);
        // Exactly one reset, and it deleted the planted config.
        assertEquals(1, count("reboot factory-reset"));
        assertFalse(Files.exists(config));
    }

    @Test
    @Order(5)
    void factoryResetRequestForThisSerialOnly() throws Throwable {
        // The reset in the previous test stopped the HTTP server, so the dock is started again.
        boot();
        Path config = plantConfig();
        // commands.log keeps the previous test's reset line, so only the increase is checked.
        long before = count("reboot factory-reset");
        // An unknown action gets 400. Another serial gets 200 but triggers nothing; only this
        // dock's serial resets it.
        assertEquals(400, post("/dock_platform_change_request", change(serial, "explode")));
        assertEquals(200, post("/dock_platform_change_request", change("DC200-9999999", "factory-reset")));
        assertEquals(200, post("/dock_platform_change_request", change(serial, "factory-reset")));
        // The reset happens after the 200 response, so the config still exists at this point.
        assertTrue(Files.exists(config));
        waitFor(() -> count("reboot factory-reset") > before);
        // The extra wait lets any second reset show up in the count before it is checked.
        Thread.sleep(300);
        assertEquals(before + 1, count("reboot factory-reset"));
        assertFalse(Files.exists(config));
    }

    @Test
    @Order(6)
    void configureWritesEncryptedConfigAndReboots() throws Throwable {
        boot();
        Path config = root.resolve("data/pss/config.1");
        // Without apiKey and apiSecret the request is refused and nothing is written.
        assertEquals(400, post("/configure", "{\"agentConfiguration\":{\"apiHost\":\"localhost\",\"apiPort\":9080}}"));
        assertFalse(Files.exists(config));

        assertEquals(200, post("/configure",
                "{\"agentConfiguration\":{\"apiHost\":\"localhost\",\"apiPort\":9080,\"apiKey\":\"abc\",\"apiSecret\":\"s3cret\"}}"));
        // ISO-8859-1 maps every byte to one char, so any encrypted content can be searched for the
        // plain secret without decoding errors.
        assertFalse(new String(Files.readAllBytes(config), StandardCharsets.ISO_8859_1).contains("s3cret"));
        try (InputStream in = dock.chooseEncryptionInputStream(FileSystemUtil.PSS_CONFIG_FILE)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"apiSecret\":\"s3cret\""));
        }
        assertTrue(Files.readString(root.resolve("etc/systemd/network/10-eth0.network")).contains("DHCP=ipv4"));
        assertTrue(Files.readString(root.resolve("etc/apache2/conf.d/pss-devagent-proxy.conf"))
                .contains("ProxyPass / http://localhost:9080/"));
        // count matches whole lines, so "reboot factory-reset" lines from earlier tests are not
        // counted. The reboot comes after the response, exactly once.
        assertEquals(0, count("reboot"));
        waitFor(() -> count("reboot") == 1);
    }

    private static Path plantConfig() throws IOException {
        // Any content will do; the tests only check whether the file still exists.
        return Files.writeString(root.resolve("data/pss/config.1"), "x");
    }

    private static String change(String serial, String action) {
        return "{\"serial\":\"" + serial + "\",\"action\":\"" + action + "\"}";
    }

    private static int massStorage(String status) throws Exception {
        return post("/mass_storage_logging", "{\"status\":\"" + status + "\"}");
    }

    private static int post(String path, String body) throws Exception {
        // The body is discarded, so only the status code is checked.
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static List<String> commands() {
        Path log = root.resolve("commands.log");
        try {
            // A log that does not exist yet counts as no commands.
            return Files.exists(log) ? Files.readAllLines(log) : List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long count(String line) {
        // Whole-line equality, whereas recorded matches a substring anywhere in a line.
        return commands().stream().filter(line::equals).count();
    }

    private static boolean recorded(String part) {
        return commands().stream().anyMatch(line -> line.contains(part));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 5 s. The final assert checks the condition once more, so a
        // timeout fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
