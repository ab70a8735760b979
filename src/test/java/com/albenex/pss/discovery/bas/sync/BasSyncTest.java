/*
 * Tests BasSync against an ExternalAgentPollingClient that serves hashes and chunks from memory.
 * serve() stores content under its SHA-256 hex and makes it the current item of its type.
 * requestHashes builds the hash set as wire JSON from that map, and requestChunk slices the stored
 * bytes, records the hash and can spoil one chunk. TestLogic acts as the dock: temp files under
 * the test folder, encryption with KEY, 7-byte chunks and a restart count. BasSync runs its work
 * on a single-thread executor, so waiting for an empty task submitted after synchronise marks the
 * end of one sync.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.bas.adto.DcHashSetAdto;
import com.albenex.pss.discovery.device.PssDevicesUpdateAdto;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.util.CipherUtil;
import com.albenex.pss.discovery.util.CipherUtilWrapper;
import com.albenex.pss.dock.platform.discovery.fs.DefaultPlatformProvider;
import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * BAS sync against a server played by the BAS client (hashes as wire JSON, chunks from memory).
 */
class BasSyncTest {
    /**
     * Given both to CipherUtil.init and to TestLogic's stream methods, so files the sync encrypts
     * can be decrypted again.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    /**
     * ASCII only, so USERS.length() is also its size in bytes when passed as the download size.
     */
    private static final String USERS = "[{\"r\":\"04a1b2c3\",\"name\":\"Ann\"},{\"r\":\"0C0FFEE\",\"name\":\"Bob \\\"B\\\"\"}]";

    @TempDir
    Path root;

    /**
     * Keyed by hash; earlier content stays, so an old hash can still be served after serve()
     * replaces an item.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * EnumMap iterates in DataType order, which fixes the order of entries in the hash JSON.
     */
    private final Map<DataType, String> current = new EnumMap<>(DataType.class);
    /**
     * Appended on download threads and read by the test thread.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Set by the test thread and read on the download thread.
     */
    private volatile boolean corruptNextChunk;
    private final TestLogic logic = new TestLogic();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private BasSync sync;

    private final ExternalAgentPollingClient client = new ExternalAgentPollingClient(null, null, null, null, "bas", "http://localhost", false, null, null) {
        @Override
        public synchronized boolean isLoggedIn() {
            return true;
        }

        @Override
        public void requestHashes(RequestHashCallback callback) {
            StringBuilder json = new StringBuilder("{");
            // The comma goes before every entry but the first, since the builder holds only "{"
            // until then; e.g. {"jar":{"hash":"…","size":9},…} where 9 is the byte length of "jar
            // bytes".
            current.forEach((type, hash) -> json.append(String.format("%s\"%s\":{\"hash\":\"%s\",\"size\":%d}",
                    json.length() > 1 ? "," : "", type.name().toLowerCase(), hash, served.get(hash).length)));
            callback.onHashRetrieved(createGson().fromJson(json + "}", DcHashSetAdto.class));
        }

        @Override
        public void requestChunk(String hash, RequestChunkCallback callback, Long offset, Long size) {
            requested.add(hash);
            // The sync picks offset and size; the chunk is a copy, so spoiling it leaves the
            // served bytes intact.
            byte[] chunk = Arrays.copyOfRange(served.get(hash), offset.intValue(), (int) (offset + size));
            // The flag is cleared on use, so only one chunk is spoiled and the next fetch of it
            // succeeds.
            if (corruptNextChunk) {
                corruptNextChunk = false;
                chunk[0] ^= 1;
            }
            callback.onChunkRetrieved(ChunkResult.succeededResult(chunk));
        }
    };

    @BeforeEach
    void setUp() {
        // Platform paths are mapped under the test folder by dropping their first character, e.g.
        // "/data/pss/x" becomes root/data/pss/x.
        PlatformUtil.init(new DefaultPlatformProvider() {
            @Override
            public Path getPath(String path, String... more) {
                return root.resolve(Paths.get(path, more).toString().substring(1));
            }
        });
        CipherUtil.init(KEY);
        // Each test starts with jar, profile and users served and current.
        serve(DataType.Jar, "jar bytes");
        serve(DataType.Profile, "{\"name\":\"first\"}");
        serve(DataType.User, USERS);
    }

    @AfterEach
    void tearDown() {
        // The executor is stopped before the sync so no queued task runs against a shut-down sync.
        executor.shutdownNow();
        if (sync != null) {
            sync.shutdown();
        }
    }

    @Test
    void changedHashBringsTheNewItemAndACorruptChunkIsFetchedAgain() throws Throwable {
        syncedAndRestarted();
        assertEquals("{\"name\":\"first\"}", logic.config.profile);
        // The user list must have been passed on to the configuration at least once.
        assertTrue(logic.config.usersUpdates > 0);
        requested.clear();
        serve(DataType.Profile, "{\"name\":\"second\"}");
        // The new profile's first chunk will arrive spoiled.
        corruptNextChunk = true;

        // The spoiled chunk fails this sync: the sync is not ready and still serves the old
        // profile.
        syncNow();
        assertFalse(sync.isReady());
        assertEquals("{\"name\":\"first\"}", read(sync.getInputStreamForType(DataType.Profile)));

        // The next sync fetches the profile again, now unspoiled.
        syncNow();
        assertTrue(sync.isReady());
        assertEquals("{\"name\":\"second\"}", read(sync.getInputStreamForType(DataType.Profile)));
        assertEquals("{\"name\":\"second\"}", logic.config.profile);
        // Every chunk requested since the clear belongs to the new profile, so unchanged jar and
        // users are not fetched again.
        assertTrue(requested.stream().allMatch(current.get(DataType.Profile)::equals));
        // Still one restart: only a new jar asked for one.
        assertEquals(1, logic.restarts);
    }

    @Test
    void cancelledDownloadsStillCallBack() throws Exception {
        // A 1-second delay between chunks keeps the user download running long enough to cancel it
        // after its first request.
        logic.chunkDelayMs = 1000;
        BasDownloadScheduler scheduler = new BasDownloadScheduler(logic);
        Thread runner = new Thread(scheduler::run);
        runner.start();
        BlockingQueue<Object[]> done = new LinkedBlockingQueue<>();
        // Each callback records the file and the cancelled flag it got.
        scheduler.add(DataType.User, current.get(DataType.User), USERS.length(), (file, cancelled) -> done.add(new Object[]{file, cancelled}));
        scheduler.add(DataType.Jar, current.get(DataType.Jar), 9, (file, cancelled) -> done.add(new Object[]{file, cancelled}));
        // Waits until the first chunk has been requested, so cancelling hits a running download.
        while (requested.isEmpty()) {
            Thread.sleep(10);
        }
        scheduler.cancelDownloads();
        for (int i = 0; i < 2; i++) {
            // Both downloads, including the jar that never started, must call back with a null
            // file and cancelled set.
            assertArrayEquals(new Object[]{null, true}, done.poll(5, TimeUnit.SECONDS));
        }
        assertFalse(scheduler.isDownloading());
        // Only that first chunk was ever requested.
        assertEquals(1, requested.size());
        // newTempFilePath creates the download folder and returns a path inside it, so its parent
        // is the folder that must be left empty.
        try (var temp = Files.list(logic.newTempFilePath().getParent())) {
            assertEquals(0, temp.count());
        }
        // Stops the runner thread, which would otherwise keep running.
        runner.interrupt();
    }

    /** First sync fetches all three items and asks for a restart for the new jar; then "restarts". */
    private void syncedAndRestarted() throws Exception {
        // The first instance downloads all three items and, for the new jar, asks for one restart.
        sync = newSync();
        sync.init();
        syncNow();
        assertEquals(1, logic.restarts);
        sync.shutdown();
        // A fresh instance with fresh hashes and state must be ready from what the first one
        // stored, without syncing.
        sync = newSync();
        sync.init();
        assertTrue(sync.isReady());
    }

    private BasSync newSync() {
        // New Hashes and state each time, so nothing in memory carries over between instances.
        Hashes hashes = new Hashes();
        BasSyncState state = new BasSyncState();
        return new BasSync(logic, executor, state, hashes, new HashValidator(logic), new BasSyncStorageUtil(),
                new BasSyncGetHashDelegate(hashes, state) {
                    @Override
                    public void scheduleRetry(Runnable task, ScheduledExecutorService executor, int delaySecs) {
                    }
                }) {
            @Override
            Configuration getBasConfigInstance() {
                return new TestConfiguration();
            }
        };
    }

    /** Runs one sync and waits for the update it submits. */
    private void syncNow() throws Exception {
        sync.synchronise();
        // On a single thread, the empty task finishes only after the tasks submitted before it; 40
        // seconds is the limit.
        executor.submit(() -> { }).get(40, TimeUnit.SECONDS);
    }

    private void serve(DataType type, String content) {
        try {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            // Hex form of the digest, which is the hash that requestHashes and requestChunk use.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            served.put(hash, bytes);
            current.put(type, hash);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String read(InputStream in) throws Exception {
        // The stream is closed even if reading fails.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static class TestConfiguration implements Configuration {
        String profile;
        int usersUpdates;

        @Override
        public void setDeviceInfo(Reader reader) {
            // Lines are joined with "\n", so a trailing newline would be lost; the profiles here
            // are one line each.
            profile = new BufferedReader(reader).lines().collect(Collectors.joining("\n"));
        }

        @Override
        public void setDeviceInfo(Configuration other) {
            profile = ((TestConfiguration) other).profile;
        }

        @Override
        public void usersUpdated() {
            // Counts calls; the first sync's user list must raise it.
            usersUpdates++;
        }
    }

    /** The dock side BAS sync runs against: temp files under the test folder, streams encrypted with a test key. */
    class TestLogic implements BasLogic {
        TestConfiguration config;
        boolean jarLoaded;
        int restarts;
        int chunkDelayMs;
        DockControllerBasState state;

        public void init() { }
        public void shutdown() { }
        public Configuration getConfig() { return config; }
        public void updateConfig(Configuration config) { this.config = (TestConfiguration) config; }
        public boolean isDeviceConfigJarLoaded() { return jarLoaded; }
        public boolean isJarAndConfigReady() { return false; }
        public void restartWithNewJar() { restarts++; }
        /**
         * Records the load and always reports success.
         */
        public boolean loadJar(Path path) { return jarLoaded = true; }
        public ExternalAgentPollingClient newHttpClient() { return client; }
        public void initAgentLogic(Watchdog watchdog) { }
        public boolean isActive() { return false; }
        public boolean isReady() { return false; }
        public void activate() { }
        public void deactivate() { }
        public void touchAssignScan(String devicePortId, TouchAssignInitiator initiator) { }
        public void updateState(DockControllerBasState state) { this.state = state; }
        public DockControllerBasState getState() { return state; }
        public int getDownloadChunkDelayMs() { return chunkDelayMs; }
        /**
         * With 7-byte chunks the 9-byte jar needs two chunks and the user list several.
         */
        public int getMaxDownloadChunkSize() { return 7; }
        public void deleteData() { }
        /**
         * The sync's own streams are read in the tests instead of these.
         */
        public InputStream getInputStreamForType(DataType type) { return null; }
        public OutputStream getOutputStreamForType(DataType type) { return null; }
        public String getDockControllerId() { return "dc"; }
        public void stop() { }
        public void updateDevices(PssDevicesUpdateAdto json) { }
        public CipherUtilWrapper cipherUtil() { return CipherUtilWrapper.getInstance(); }
        public void restartDueToSpaceIssues() { }
        public void resetNospaceCount() { }

        public Path newTempFilePath(String... suffix) {
            try {
                // A random UUID plus any suffixes gives each call a new name in the download
                // folder.
                return Files.createDirectories(root.resolve("download")).resolve(UUID.randomUUID() + String.join("", suffix));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        public InputStream getEncryptedInputStream(Path path) throws Throwable {
            return CipherUtil.decryptInputStream(Files.newInputStream(path), KEY);
        }

        public OutputStream getEncryptedOutputStream(Path path) throws Throwable {
            return CipherUtil.encryptOutputStream(Files.newOutputStream(path), KEY);
        }
    }
}
