/*
 * Runs the BAS flow end to end on a ConfiguredDock. The test server holds a jar, a profile and a
 * user list, and the dock is configured with a bootstrap key. syncedDock drives the common start,
 * rebooting the dock each time its commands.log shows a restart line. Each test then asserts on
 * what the dock stored or posted, or on BAS activation as the server goes away and returns. The
 * BAS logic is shut down explicitly, ahead of the dock itself, before every reboot and after each
 * test.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.sync.BasSyncStorageUtil;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.discovery.util.CipherUtilWrapper;
import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.spi.ToolProvider;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J12: BAS on a configured dock against the stand-in server, from a bootstrap key to the takeover.
 * Needs the BAS class loader as the system class loader (surefire's argLine).
 */
class DockBasTest {
    /**
     * Server settings with two key:secret pairs: abc:123 matches the agent configuration, and
     * boot:secret is the bootstrap key given in syncedDock.
     */
    private static final String KEYS = "keys=abc:123,boot:secret";
    private static final String PROFILE = "{\"name\":\"Ward A\"}";
    /**
     * The second user's name holds escaped quotes, so the index offsets are also checked on an
     * entry with quotes inside it.
     */
    private static final String USERS = "[{\"r\":\"04a1b2c3\",\"name\":\"Ann\"},{\"r\":\"0C0FFEE\",\"name\":\"Bob \\\"B\\\"\"}]";

    @TempDir
    Path dir;
    ConfiguredDock dock;

    @AfterEach
    void stop() throws Exception {
        // getBasLogic can be null, so it is guarded; dock.stop still runs either way.
        if (dock.dock.getBasLogic() != null) {
            dock.dock.getBasLogic().shutdown();
        }
        dock.stop();
    }

    @Test
    void bootstrapKeyThenItemsArriveStoredEncryptedAndIndexed() throws Throwable {
        syncedDock();
        JsonObject posted = dock.posted();
        // The first posted API key must carry this dock's did. Once that key exists, the bootstrap
        // config must be gone.
        assertEquals(dock.dock.getDid(), posted.getAsJsonArray("basApiKeys").get(0).getAsJsonObject().get("did").getAsString());
        assertFalse(dock.dock.hasBasBootstrapConfig());

        // The jar must be stored byte for byte as served, while profile and users must not show
        // plain text. ISO-8859-1 maps every byte to one char, so reading the raw files never fails
        // to decode.
        assertArrayEquals(Files.readAllBytes(dock.data.resolve("bas/jar.jar")), Files.readAllBytes(storage(DataType.Jar)));
        // Read through the BAS logic, the profile must come back as the original JSON.
        assertEquals(PROFILE, read(dock.dock.getBasLogic().getInputStreamForType(DataType.Profile)));
        assertFalse(Files.readString(storage(DataType.Profile), StandardCharsets.ISO_8859_1).contains("Ward"));
        assertFalse(Files.readString(storage(DataType.User), StandardCharsets.ISO_8859_1).contains("Ann"));
        // The driver from CipherUtilWrapper decrypts the stored files and is closed afterwards.
        try (FileStoreDriver driver = CipherUtilWrapper.getInstance().driver()) {
            // Each index line is fixed width: chars 0 to 399 hold the padded RFID, 400 to 408 the
            // start offset into USERS, and the rest the end offset. USERS.substring(start, end)
            // must therefore give back that user's JSON object.
            assertEquals(USERS, read(driver.read(storage(DataType.User), 0, null, false)));
            // Each user's index entry: the upper-case RFID, then the start and end of the user in the list.
            assertEquals(Map.of("04A1B2C3", "{\"r\":\"04a1b2c3\",\"name\":\"Ann\"}",
                    "0C0FFEE", "{\"r\":\"0C0FFEE\",\"name\":\"Bob \\\"B\\\"\"}"),
                    read(driver.read(FileSystemUtil.USERS_RFID_INDEX_FILE, 0, null, false)).lines().collect(Collectors.toMap(
                            line -> line.substring(0, 400).trim(), line -> USERS.substring(
                                    Integer.parseInt(line.substring(400, 409).trim()), Integer.parseInt(line.substring(409).trim())))));
        }
    }

    @Test
    void serverLossActivatesTheJarsLogicAndItsReturnDeactivatesIt() throws Throwable {
        syncedDock();
        // Both switch timeouts are set to 0. The dock must acknowledge these settings with success
        // before the server is stopped.
        JsonObject settings = dock.queue("{\"type\":\"SET_DC_SETTINGS\",\"did\":\"" + dock.dock.getDid() + "\",\"dcSettings\":"
                + "{\"acsConnectorPolicy\":\"HTTP_ONLY\",\"switchToBasModeTimeout\":0,\"switchToVmModeTimeout\":0,"
                + "\"basDownloadChunkDelayMs\":100,\"basMaxDownloadChunkSize\":1048576}}");
        assertTrue(dock.awaitResponse(settings.get("id").getAsInt(), 20).get("success").getAsBoolean());

        // Losing the server must lead to a restart request. After the reboot, the jar's logic must
        // become active and the dock must have run the command that stops apache2.
        dock.server.stop();
        restarted();
        ConfiguredDock.await(dock.dock::isBasActive, 30);
        assertTrue(dock.commands().contains("systemctl stop apache2.service"));

        // Restarted with the same KEYS on the same port and data folder, since startServer appends
        // both.
        dock.startServer(KEYS);
        // The server's return must deactivate BAS. The event log posted afterwards must hold
        // exactly an activated and then a deactivated event.
        ConfiguredDock.await(() -> !dock.dock.isBasActive() && dock.posted().has("eventLogs"), 30);
        JsonArray events = dock.posted().getAsJsonArray("eventLogs").get(0).getAsJsonObject().getAsJsonArray("events");
        assertEquals(List.of("activated", "deactivated"), events.asList().stream()
                .map(e -> e.getAsJsonObject().get("type").getAsString()).collect(Collectors.toList()));
    }

    /**
     * A dock configured with a bootstrap key while the server holds the three BAS items: it makes
     * its API key, restarts, syncs, restarts for the new jar and comes up with the jar loaded.
     */
    private void syncedDock() throws Throwable {
        // The server starts with KEYS, so both the agent key and the bootstrap key are accepted.
        dock = new ConfiguredDock(dir, KEYS);
        Path bas = dock.data.resolve("bas");
        buildBasJar(bas.resolve("jar.jar"));
        Files.writeString(bas.resolve("profile.json"), PROFILE);
        Files.writeString(bas.resolve("users.json"), USERS);
        JsonObject config = dock.vmexConfiguration("WEB_SOCKET");
        JsonObject bootstrap = new JsonObject();
        bootstrap.addProperty("apiKey", "boot");
        bootstrap.addProperty("apiSecret", "secret");
        bootstrap.addProperty("rtaVersion", "1.0.0");
        bootstrap.addProperty("minSupportedDCVersion", "1.0.0");
        config.add("basBootstrapConfiguration", bootstrap);
        // configureAndBoot covers the open-mode boot and the reboot after configure. The two
        // restarted calls that follow match the restart after making the API key and the one after
        // syncing the jar.
        dock.configureAndBoot(config);
        restarted();
        restarted();
        // The sync counts as done once a posted dcBasStatus contains AvailableInactive.
        ConfiguredDock.await(() -> dock.posted().has("dcBasStatus")
                && dock.posted().getAsJsonArray("dcBasStatus").toString().contains("AvailableInactive"), 20);
    }

    /** Waits for the restart the dock asks for, then starts it again as its service manager would. */
    private void restarted() throws Throwable {
        // Only a line exactly equal to restart counts, so a command line that merely contains the
        // word does not.
        ConfiguredDock.await(() -> dock.commands().lines().anyMatch("restart"::equals), 30);
        // The running BAS logic is shut down before the dock is rebuilt on its files.
        if (dock.dock.getBasLogic() != null) {
            dock.dock.getBasLogic().shutdown();
        }
        dock.reboot();
    }

    /** The stand-in BAS jar, built from its sources (the reactor builds it only after these tests). */
    private void buildBasJar(Path jar) throws Exception {
        // javac gets the test's own class path so the jar's sources compile against the dock's
        // classes. Both javac and jar must exit with 0.
        Path classes = Files.createDirectories(dir.resolve("basjar"));
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path")));
        try (Stream<Path> sources = Files.walk(Path.of("../stubs/basjar/src"))) {
            sources.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
        }
        assertEquals(0, ToolProvider.findFirst("javac").orElseThrow().run(System.out, System.err, javac.toArray(String[]::new)));
        assertEquals(0, ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
                "--create", "--file", jar.toString(), "-C", classes.toString(), "."));
    }

    /**
     * Where the sync storage keeps the item of this type; a new BasSyncStorageUtil is made on each
     * call.
     */
    private static Path storage(DataType type) {
        return new BasSyncStorageUtil().getPath(type);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    private static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
