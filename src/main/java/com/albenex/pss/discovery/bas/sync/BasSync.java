/*
 * Keeps the locally stored configuration data sets, one per DataType, in step with hashes fetched
 * from a remote service, then downloads, checks and installs changed files. init creates the HTTP
 * client and download scheduler, loads stored hashes, validates local data and starts the download
 * thread, then schedules synchronise, which keeps rescheduling itself through syncDelegate with a
 * delay that depends on activity, login and failures. When new hashes arrive,
 * handleCheckHashesResult queues downloads and submits an install task that waits on
 * rtaUpdateLatch, checks the temp copies and moves them into storage. tempCopiesOfUpdatedFiles is
 * shared by the startup temp scan, the download callbacks and that install task, and the install
 * task clears it when it finishes.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.bas.adto.DcHashAdto;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.discovery.util.CipherUtilWrapper;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;
import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.dock.platform.util.Log;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Scheduler to deal with all things related to sync with CMI.
 */
public class BasSync {
    private static final Log LOG = Log.makeLog();

    /** Default interval for synchronise polling, in seconds. */
    public static final int SYNC_POLL_WAIT_IN_SECONDS = 30;
    /** Starting retry interval when service is incompatible version, in seconds. */
    public static final int INCOMPATIBLE_VERSION_RETRY_POLL_WAIT_IN_SECONDS = 60;
    /** Max retry interval when service is incompatible version, in seconds. */
    public static final int INCOMPATIBLE_VERSION_RETRY_POLL_MAX_WAIT_IN_SECONDS = 300;
    /** Short interval to retry on fail, for when we need to synchronise in the near future, eg. when cmi has become active. */
    public static final int SYNC_FAIL_RETRY_POLL_WAIT_IN_SECONDS = 10;
    /** Retry interval when the agent is active, in seconds. */
    public static final int SYNC_ACTIVE_WAIT_IN_SECONDS = 120;
    /** How often to write "Sync check." to Log.info when there are no other log writes. */
    public static final int SYNC_NOTIFY_WAIT_IN_SECONDS = 600;

    /**
     * Supplies temp paths, encrypted streams, the HTTP client, jar loading and the overall
     * DockControllerBasState that this class updates as sync progresses.
     */
    private final BasLogic logic;
    private final ScheduledExecutorService executorService;
    private final BasSyncState stateManager;
    private final Hashes hashes;
    private final HashValidator hashValidator;
    private final BasSyncStorageUtil storage;
    private final BasSyncGetHashDelegate syncDelegate;
    private final CipherUtilWrapper cipherUtil;
    /**
     * Null until init calls initHttpClient, so synchronise must not run before init.
     */
    private ExternalAgentPollingClient client;
    /**
     * Set only when the jar is Synchronised and loads, so validateData keeps retrying loadData
     * until that happens.
     */
    private boolean initialized;
    private BasDownloadScheduler downloadScheduler;
    private ExecutorService downloadExecutor;

    /**
     * Temp files downloaded for updating are considered valid if they are being used. Temp files from previous runs are checked for
     * integrity using their filename to determine type and then their hash & size.
     */
    private final Map<DataType, TempFileDetails> tempCopiesOfUpdatedFiles = new ConcurrentHashMap<>(DataType.values().length);
    /**
     * A count of zero means no update batch is running, so the initial zero count lets the first
     * hash check start one; while the count is above zero, handleCheckHashesResult starts nothing
     * new.
     */
    private CountDownLatch rtaUpdateLatch = new CountDownLatch(0);
    /**
     * Null until the first "Sync check." line is logged, which makes the first sync always log.
     */
    private Instant lastSyncNotified;
    /**
     * Current back-off in seconds for the Incompatible state; 0 means the next Incompatible
     * failure starts again at the base interval.
     */
    private int lastIncompatibleRetry;

    /**
     * cipherUtil is taken from logic once here, and is null when logic is null as in the unit-test
     * instance.
     */
    BasSync(BasLogic logic,
            final ScheduledExecutorService executorService,
            BasSyncState stateManager,
            final Hashes hashes,
            final HashValidator hashValidator,
            BasSyncStorageUtil storage,
            BasSyncGetHashDelegate syncDelegate) {

        this.logic = logic;
        this.executorService = executorService;
        this.stateManager = stateManager;
        this.hashValidator = hashValidator;
        this.hashes = hashes;
        this.storage = storage;
        this.syncDelegate = syncDelegate;
        this.cipherUtil = logic != null ? logic.cipherUtil() : null;
    }

    /**
     * The same Hashes and BasSyncState instances go to both this object and the delegate, so
     * hashes and statuses the delegate records on a hash request are the ones this class reads.
     */
    public static BasSync createDefault(BasLogic logic,
            final ScheduledExecutorService executorService) {

        Hashes hashes = new Hashes();
        BasSyncState stateManager = new BasSyncState();

        return new BasSync(logic,
                executorService,
                stateManager,
                hashes,
                new HashValidator(logic),
                new BasSyncStorageUtil(),
                new BasSyncGetHashDelegate(hashes, stateManager));
    }

    /**
     * Builds an instance with every collaborator null, so only code paths that touch none of them
     * can run on it.
     */
    public static BasSync createForUnitTest() {
        return new BasSync(null, null, null, null, null, null, null);
    }


    /**
     * Order matters: downloadScheduler must exist before validateData, because the temp-dir scan
     * hands stale files to its cleanupDownloadTemp, and the client must exist before the first
     * synchronise is scheduled here with a delay of 1, in the same unit as the seconds constants.
     */
    public void init() {
        initHttpClient();
        downloadScheduler = new BasDownloadScheduler(logic);
        validateData();
        // A single thread runs the download scheduler's run loop, submitted once; shutdown
        // interrupts it.
        downloadExecutor = ThreadUtil.newSingleThreadScheduledExecutor("bas-download", 0L, false, false);
        downloadExecutor.execute(downloadScheduler::run);
        this.syncDelegate.scheduleRetry(this::synchronise, executorService, 1);
    }

    /**
     * Runs during loadData: logs how many regular files the temp directory holds and their size,
     * then for each DataType keeps at most one temp file matching the stored hash and cleans up
     * the rest. Example: 3 files totalling 5,500,000 bytes log as 5 MB because both divisions are
     * integer.
     */
    private void cleanupAnyLeftoverRtaFilesInTempDir() {
        Path tempDir = logic.newTempFilePath().getParent();
        long[] stats = getDirStats(tempDir);
        long fileCount = stats[0];
        long totalSize = stats[1];
        LOG.info("Found %s temp files of %s bytes (%s MB)", fileCount, totalSize, totalSize / 1024 / 1024);
        Arrays.stream(DataType.values())
                .forEach(type -> findValidTempFileAndCleanup(type, hashes.getHash(type), tempDir));
    }

    /**
     * Returns {file count, total bytes} for regular files directly in dir; the one-element-style
     * array lets the lambda update the totals, a file whose size cannot be read is still counted,
     * and a listing failure gives {0, 0}.
     */
    private long[] getDirStats(Path dir) {
        try (Stream<Path> stream = Files.list(dir)) {
            long[] stats = new long[]{0, 0};
            stream.filter(file -> Files.isRegularFile(file))
                    .forEach(path -> {
                        stats[0] += 1;
                        try {
                            stats[1] += Files.size(path);
                        } catch (IOException ex) {
                            // file size retrieval failed, ignore.
                        }
                    });
            return stats;
        } catch (IOException e) {
            LOG.warn(e, "Failed to read directory %s", dir);
            return new long[]{0, 0};
        }
    }

    /**
     * Usable bytes on the file store holding dir; an IOException reaches the caller, which then
     * proceeds with the download.
     */
    long calculateAvailableTempSpace(Path dir) throws IOException {
        FileStore fileStore = Files.getFileStore(dir);
        return fileStore.getUsableSpace();
    }

    /**
     * Among files whose names end with type.filename, the first whose adjusted size equals
     * hash.size and whose content hash equals hash.hash is recorded in tempCopiesOfUpdatedFiles
     * for reuse; every other matching file is handed to cleanupDownloadTemp. With a null hash or a
     * hash size of 0 no file can be valid, so all matches are cleaned up; a missing directory does
     * nothing.
     */
    void findValidTempFileAndCleanup(DataType type, DcHashAdto hash, Path dir) {
        // List the files in dir:
        if (Files.exists(dir) && Files.isDirectory(dir)) {
            // just deal with the first file of the type we find
            final boolean[] foundValidFile = {false};
            try (Stream<Path> stream = Files.list(dir)) {
                stream.forEach(file -> {

                    if (file.toString().endsWith(type.filename)) {

                        // we know the file matches type
                        // but we need to check the size + hash to check its integrity before we can use it
                        boolean valid = false;

                        if (!foundValidFile[0] && hash != null && hash.size != 0) {

                            try {
                                TempFileDetails fileDetails = new TempFileDetails(type, file);
                                Long size = fileDetails.getSize();
                                // The cheap size check comes first; the hash, which reads the
                                // whole file, is computed only when the sizes agree.
                                if (size != null && size == hash.size) {

                                    String fileHash = fileDetails.getHash();
                                    if (fileHash != null && StringUtil.areEqual(fileHash, hash.hash)) {

                                        // valid file found, use it instead of downloading
                                        tempCopiesOfUpdatedFiles.put(type, fileDetails);
                                        foundValidFile[0] = true;
                                        valid = true;
                                    }
                                }
                            } catch (IOException ex) {
                                // getSize failed, assume file stale and cleanup later
                            }

                        }
                        // Files that fail either check, or whose size cannot be read, are treated
                        // as stale.
                        if (!valid) {
                            // cleanup (we may be overwriting the download location)
                            downloadScheduler.cleanupDownloadTemp(type, file);
                        }
                    }
                });
            } catch (IOException e) {
                LOG.error(e, "Error listing contents: %s", dir);
            }
        }
    }

    public BasLogic getLogic() {
        return logic;
    }

    /**
     * Encrypted types are opened through logic so callers read plain content; other types are
     * opened directly from the storage path.
     */
    public InputStream getInputStreamForType(DataType type) throws Throwable {
        Path path = storage.getPath(type);
        if (type.encrypted) {
            return logic.getEncryptedInputStream(path);
        } else {
            return Files.newInputStream(path);
        }
    }

    /**
     * Mirrors getInputStreamForType: encrypted types are written through logic, other types
     * directly to the storage path.
     */
    public OutputStream getOutputStreamForType(DataType type) throws Throwable {
        Path path = storage.getPath(type);
        if (type.encrypted) {
            return logic.getEncryptedOutputStream(path);
        } else {
            return Files.newOutputStream(path);
        }
    }

    /**
     * Only the download executor is stopped, with shutdownNow interrupting its thread; synchronise
     * runs already scheduled on executorService are not touched here. Repeated calls do nothing
     * once the field is null.
     */
    public void shutdown() {
        if (downloadExecutor != null) {
            downloadExecutor.shutdownNow();
            downloadExecutor = null;
        }
    }

    /**
     * Each branch leads to another synchronise being scheduled: 30 seconds while a download runs,
     * 10 seconds when not logged in, 120 seconds when active, and otherwise from onComplete, so
     * after a hash request the loop continues only once the delegate calls onComplete.
     */
    public void synchronise() {

        notifySync();

        // When ready, the overall state is refreshed to Active or AvailableInactive, which also
        // replaces an earlier NoSpace or Loading state, and the no-space counter is reset.
        if (stateManager.isReady()) {
            logic.updateState(
                    logic.isActive() ?
                            DockControllerBasState.Active
                            : DockControllerBasState.AvailableInactive);

            logic.resetNospaceCount();
        }

        // Hash checks and downloads happen only while the agent is not active.
        if (!logic.isActive()) {
            if (downloadScheduler.isDownloading()) {
                // try again after next poll wait.
                LOG.info("Download in progress. Rescheduling sync.");
                this.syncDelegate.scheduleRetry(this::synchronise, executorService, SYNC_POLL_WAIT_IN_SECONDS);
                return;
            }

            // Runs after the hash request is handled; success triggers update scheduling and
            // clears the Incompatible back-off, failure picks a delay from the current state.
            OnComplete onComplete = success -> {

                int retryDelaySecs = SYNC_POLL_WAIT_IN_SECONDS;

                if (success) {
                    handleCheckHashesResult();
                    lastIncompatibleRetry = 0;
                } else {
                    LOG.warn("Failed to get updated hashes; state is %s", logic.getState());
                    retryDelaySecs = updateRetryAndCalculateNextRetryDelay();
                }

                syncDelegate.scheduleRetry(this::synchronise, executorService, retryDelaySecs);
            };

            // Hashes are requested only on a logged-in client.
            if (client.isLoggedIn()) {
                client.requestHashes(latest -> syncDelegate.handleHashRequestResult(latest, storage, onComplete));
            } else {
                // try again (maybe) after a short wait
                this.syncDelegate.scheduleRetry(this::synchronise, executorService, SYNC_FAIL_RETRY_POLL_WAIT_IN_SECONDS);
            }
        } else {
            // Rta is active, wait a while before trying again
            LOG.info("RTA is active. Rescheduling sync.");
            this.syncDelegate.scheduleRetry(this::synchronise, executorService, SYNC_ACTIVE_WAIT_IN_SECONDS);
        }
    }

    /**
     * Delay after a failed hash request. Incompatible backs off by 30 seconds per failure up to
     * 300: 60, 90, 120, 150, 180, 210, 240, 270, 300, 300. AuthFailed waits 30 seconds and any
     * other state 10; both reset the back-off so a later Incompatible run starts at 60 again.
     */
    int updateRetryAndCalculateNextRetryDelay() {
        switch (logic.getState()) {
            case Incompatible:
                // back off, up to the maximum wait
                if (lastIncompatibleRetry == 0) {
                    lastIncompatibleRetry = INCOMPATIBLE_VERSION_RETRY_POLL_WAIT_IN_SECONDS;
                } else {
                    lastIncompatibleRetry = Math.min(lastIncompatibleRetry + SYNC_POLL_WAIT_IN_SECONDS, INCOMPATIBLE_VERSION_RETRY_POLL_MAX_WAIT_IN_SECONDS);
                }
                return lastIncompatibleRetry;

            case AuthFailed:
                lastIncompatibleRetry = 0;
                return SYNC_POLL_WAIT_IN_SECONDS;

            default:
                lastIncompatibleRetry = 0;
                return SYNC_FAIL_RETRY_POLL_WAIT_IN_SECONDS;
        }

    }

    /**
     * Rate-limits the "Sync check." line: the first call logs, then at most once per 600 seconds,
     * with toSeconds truncating so 599.9 seconds does not yet qualify.
     */
    void notifySync() {
        // We want to see when syncs are taking place, but logging every sync is unnecessary spam, so we
        // check how long it was since last log write and only write if necessary.
        Instant now = Instant.now();
        if (lastSyncNotified == null || Duration.between(lastSyncNotified, now).toSeconds() >= SYNC_NOTIFY_WAIT_IN_SECONDS) {
            lastSyncNotified = now;
            LOG.info("Sync check.");
        }
    }

    /**
     * If the hashes are changed schedules updates.
     */
    private void handleCheckHashesResult() {

        // Runs first so a missing jar marks Jar as UpdateRequired before the required list is
        // built, which in turn marks every type as required.
        makeSureWeIntendToDownloadJarIfNotPresent();

        // Types needing a download; needsUpdateForType makes this every DataType whenever Jar is
        // UpdateRequired.
        List<DataType> updatesRequired = Arrays.stream(DataType.values())
                .filter(this::needsUpdateForType)
                .collect(Collectors.toUnmodifiableList());
        // Types already downloaded and verified in temp, waiting to be installed.
        List<DataType> updatesAvailable = Arrays.stream(DataType.values())
                .filter(t -> stateManager.getStatus(t) == BasSyncState.ConfigurationState.AvailableInTemp)
                .collect(Collectors.toUnmodifiableList());
        
        // Nothing starts while an earlier batch still has latch counts outstanding.
        if (rtaUpdateLatch.getCount() == 0) {
            // A batch starts only when every required type has a non-empty hash; the latch gets
            // one count per type, each scheduleRequiredUpdate call counts down once, and the
            // install task is submitted at once and blocks on the latch.
            if (!updatesRequired.isEmpty() && allFilesReady(updatesRequired)) {
                rtaUpdateLatch = new CountDownLatch(updatesRequired.size());
                updatesRequired.forEach(this::scheduleRequiredUpdate);
                executorService.submit(updateRtaFiles());
            } else if (!updatesAvailable.isEmpty()
                    && (!updatesAvailable.contains(DataType.Jar) || updatesAvailable.size() == 3)) {
                // Installs already-downloaded updates without new downloads; a jar is installed
                // only when exactly three types are available. Example: {User, Profile} installs,
                // {Jar} alone waits, {Jar, User, Profile} installs.
                LOG.info("%s Updates available (%s).", updatesAvailable.size(),
                        updatesAvailable.stream().map(Enum::name).collect(Collectors.joining(",")));
                executorService.submit(updateRtaFiles());
            }
        }
    }

    private boolean allFilesReady(List<DataType> updates) {
        // False as soon as any listed type has a hash size of 0.
        return !updates.stream().anyMatch(t -> hashes.getHash(t).size == 0);
    }

    /**
     * The install task waits at most 30 seconds; the await result is not checked, so after a
     * timeout installation proceeds with whatever temp copies are recorded by then.
     */
    private Runnable updateRtaFiles() {
        return () -> {
            try {
                rtaUpdateLatch.await(30, TimeUnit.SECONDS);

                // If a download was stopped for lack of space, the agent is restarted instead of
                // installing a partial set.
                if (stateManager.noSpaceForDownload()) {
                    LOG.warn("Unable to download a file due to not enough space. Will restart.");
                    logic.restartDueToSpaceIssues();
                    return;
                }

                doUpdateForAllBas();
            } catch (InterruptedException e) {
                LOG.error("Failure to update, %s downloads in progress: %s - cancelling and clearing",
                        rtaUpdateLatch.getCount(), e);
                downloadScheduler.cancelDownloads();
            } finally {
                // Clearing here means the next batch starts from an empty set whether installation
                // succeeded, failed or was skipped.
                tempCopiesOfUpdatedFiles.clear();
            }
        };
    }

    /**
     * When no configuration jar is loaded and no valid downloaded jar is recorded in temp, Jar is
     * forced to UpdateRequired so the next check downloads it.
     */
    private void makeSureWeIntendToDownloadJarIfNotPresent() {
        if (!logic.isDeviceConfigJarLoaded()) {
            // we need a configuration jar
            // since one has not been loaded,
            // proactively set state to update required if the downloaded file does not exist

            if (downloadedFileIsInvalid(DataType.Jar)) {
                LOG.info("No jar loaded... need a jar");
                stateManager.setStatus(DataType.Jar, BasSyncState.ConfigurationState.UpdateRequired);
            }
        }
    }

    /**
     * A required jar update forces every type to update, so the new jar is installed together with
     * fresh data.
     */
    private boolean needsUpdateForType(DataType type) {
        boolean globalUpdateRequired = stateManager.getStatus(DataType.Jar) == BasSyncState.ConfigurationState.UpdateRequired;
        return globalUpdateRequired || stateManager.getStatus(type) == BasSyncState.ConfigurationState.UpdateRequired;
    }

    /**
     * Each path counts the latch down exactly once: empty hash, reusable temp copy, no space,
     * unexpected error, or the download callback, so the install task's wait ends once all types
     * are settled.
     */
    private void scheduleRequiredUpdate(DataType type) {
        LOG.info("RTA update required : %s", type);
        try {

            DcHashAdto hash = hashes.getHash(type);

            // An empty hash means there is nothing to fetch yet; the type keeps its status and is
            // retried on a later sync.
            if (hash.size == 0) {
                LOG.info("%s is empty. Will check again shortly.", type);
                rtaUpdateLatch.countDown();
                return;
            }

            // if we were interrupted after download of the file but before installation
            // then it will exist in a temp file, if it is valid then we can use it
            if (validTempFileAvailable(type, hash)) {
                // A temp copy recorded by the startup scan or an earlier download is reused
                // instead of downloading again.
                LOG.info("Using local copy : %s", type);
                // mark it available;
                stateManager.setStatus(type, BasSyncState.ConfigurationState.AvailableInTemp);
                rtaUpdateLatch.countDown();
                return;
            }

            try {
                Path tempDir = logic.newTempFilePath().getParent();
                // Example: 50,000,000 bytes free and a 80,000,000-byte file marks this type
                // NoSpace and sets the overall state to NoSpace without downloading; if free space
                // cannot be read, the download goes ahead.
                long availableSpace = calculateAvailableTempSpace(tempDir);
                LOG.info("Available temp space for %s is %s bytes. File size determined to be %s bytes.", type,
                        availableSpace, hash.size);
                if (availableSpace < hash.size) {
                    LOG.info("Not enough available temp space for %s", type);
                    logic.updateState(DockControllerBasState.NoSpace);
                    stateManager.setStatus(type, BasSyncState.ConfigurationState.NoSpace);
                    rtaUpdateLatch.countDown();
                    return;
                }
            } catch (Exception e) {
                // if we can't get the stats proceed with the download
                LOG.warn("Error determining available temp space for %s", type);
            }

            logic.updateState(DockControllerBasState.Loading);
            stateManager.setStatus(type, BasSyncState.ConfigurationState.Loading);

            // The callback runs when the download ends: a finished file is recorded and marked
            // AvailableInTemp only if its computed hash matches, otherwise its status stays
            // Loading; a cancelled download goes back to UpdateRequired for the next sync.
            downloadScheduler.add(type, hash.hash, hash.size, (sourcePath, cancelled) -> {
                // record the downloaded file and signal when done.
                if (!cancelled) {
                    tempCopiesOfUpdatedFiles.put(type, new TempFileDetails(type, sourcePath));
                    if (validTempFileAvailable(type, hash)) {

                        stateManager.setStatus(type, BasSyncState.ConfigurationState.AvailableInTemp);
                    }
                } else {
                    LOG.info("Download cancelled for %s", type);
                    stateManager.setStatus(type, BasSyncState.ConfigurationState.UpdateRequired);
                }

                rtaUpdateLatch.countDown();
            });
        } catch (Throwable e) {
            LOG.error(e, "Unexpected error while scheduling update for %s", type);
            rtaUpdateLatch.countDown();
        }
    }

    /**
     * Compares only the content hash, computed and cached on first use by TempFileDetails; size is
     * not checked here.
     */
    boolean validTempFileAvailable(DataType type, DcHashAdto hash) {
        TempFileDetails fileDetails = tempCopiesOfUpdatedFiles.get(type);
        return fileDetails != null && StringUtil.areEqual(fileDetails.getHash(), hash.hash);
    }

    /**
     * Installs all recorded temp copies or none: if any fails validation, every temp copy is
     * deleted and marked UpdateRequired; with nothing recorded, nothing is installed and the state
     * is left as is.
     */
    private void doUpdateForAllBas() {
        List<DataType> invalidFileInSet = tempCopiesOfUpdatedFiles.keySet().stream()
                .filter(this::downloadedFileIsInvalid)
                .collect(Collectors.toUnmodifiableList());

        if (invalidFileInSet.isEmpty()) {
            if (!tempCopiesOfUpdatedFiles.isEmpty()) {
                copyTempDownloadRtaFilesToBeCurrentRtaFiles();
                logic.updateState(DockControllerBasState.Configured);

            }
        } else {
            // one or more files downloaded don't match the agreed hash
            LOG.warn("Invalid file(s) were downloaded for %s", invalidFileInSet);

            // Clean up all the temp file copies and mark them for download again
            deleteTempFilesAndPrepareReDownload();
        }
    }

    /**
     * Invalid when no temp copy is recorded, no hash is known for the type, or the validator
     * rejects the file against that hash.
     */
    boolean downloadedFileIsInvalid(DataType key) {
        TempFileDetails details = tempCopiesOfUpdatedFiles.get(key);
        return details == null
                || hashes.getHash(key) == null
                || !hashValidator.isValidFile(hashes.getHash(key), key, details);
    }

    
    /**
     * Builds a fixed-width index over a JSON stream of top-level objects by scanning byte by byte
     * instead of parsing: each object from its '{' to its closing '}' yields one entry keyed by
     * the string value of its first "r" field at depth 1. Example: {"r":"ab12"} gives start 0, end
     * 12 and key "ab12". Offsets count bytes while key bytes are appended as chars.
     */
    public void createUsersIndexFile(InputStream stream, OutputStream outputStream) throws Throwable {
        LOG.info("Creating users index...");
        Instant start = Instant.now();
        int count = 0;
        try (BufferedInputStream streamReader = new BufferedInputStream(stream)) {

            long startOffset = 0;
            boolean insideString = false;
            int objectDepth = 0;
            StringBuilder keyBuilder = new StringBuilder();
            boolean isReadingKey = false;
            boolean hasKeyBeenRead = false;

            long position = 0;
            // Holds the last four characters read, used to spot the "r": pattern and to check for
            // an escaping backslash before a quote.
            LinkedList<Character> charWindow = new LinkedList<>();

            int character;
            while ((character = streamReader.read()) != -1) {

                position++;
                charWindow.add((char) character);
                if (charWindow.size() > 4) {
                    charWindow.poll();
                }

                switch ((char) character) {
                    case '"':
                        if (!insideString) {
                            insideString = true;
                        } else {
                            // A quote closes the string unless the character just before it is a
                            // backslash.
                            if (charWindow.size() < 2
                                    || charWindow.get(charWindow.size() - 2) != '\\') {
                                insideString = false;
                            }
                        }

                        break;

                    case ':':
                        // Only a colon outside strings, at depth 1 and before a key was read for
                        // this object starts key reading, so nested or later "r" fields are
                        // ignored.
                        if (!insideString && objectDepth == 1 && !hasKeyBeenRead) {
                            if (charWindow.stream().map(Object::toString).collect(Collectors.joining()).equals("\"r\":")) {
                                isReadingKey = true;
                            }
                        }
                        break;

                    case '{':
                        if (!insideString) {
                            if (objectDepth == 0) {
                                // just started an object 
                                // and it's the first at level 0,
                                // it's a user object
                                startOffset = position - 1;
                                hasKeyBeenRead = false;
                            }

                            objectDepth++;
                        }

                        break;

                    case '}':
                        if (!insideString) {
                            objectDepth--;

                            if (objectDepth == 0) {
                                // end of an object, and it's a level 0 object
                                // write an entry from start to end 
                                long endOffset = position;
                                // endOffset is the position just past the closing brace, so end
                                // minus start is the object's length in bytes.
                                updateIndex(outputStream, keyBuilder.toString(), (int) startOffset, (int) endOffset);
                                count++;
                                // A fresh builder per object keeps keys from carrying over to the
                                // next entry.
                                keyBuilder = new StringBuilder();
                            }
                        }

                        break;
                }

                // The key's opening quote has just been handled by the switch; this loop consumes
                // the key and its closing quote directly, so those bytes bypass the switch, and
                // position is advanced by the key length plus one to stay in step. In the example,
                // position 6 plus 4 plus 1 gives 11.
                if (isReadingKey && character == '"') {
                    // we are reading a key so read the key and advance the stream
                    while ((character = streamReader.read()) != '"') {
                        keyBuilder.append((char) character);
                    }
                    
                    position += keyBuilder.length() + 1;
                    isReadingKey = false;
                    hasKeyBeenRead = true;
                    insideString = false;
                }
            }

        }
        
        LOG.info("Created %s user index entries in %s ms", count, (Instant.now().toEpochMilli() - start.toEpochMilli()));
    }

    /**
     * Writes one line: the upper-cased key left-justified to 400 characters, then start and end
     * right-justified in 9 characters each, then the platform line separator. Example: ("ab12", 0,
     * 12) gives "AB12", 396 spaces, eight spaces and 0, seven spaces and 12. Keys longer than 400
     * characters are not cut, so only shorter keys keep the line width fixed.
     */
    public void updateIndex(OutputStream outputStream, String rfid, long start, long end) throws IOException {
        outputStream.write(
                String.format(
                        "%-400s%9s%9s%n",
                        rfid.toUpperCase(), start, end).getBytes(
                                StandardCharsets.UTF_8
                        )
        );
    }

    /**
     * User data is saved encrypted, its old index removed and a new one built from the saved file
     * before the temp copy is removed; index errors are only logged and the saved users file
     * stays. Other types are saved as they are. A new jar triggers a restart instead of loading
     * configurations; otherwise each updated type is loaded into a fresh configuration.
     */
    private void copyTempDownloadRtaFilesToBeCurrentRtaFiles() {
        boolean updatedJar = tempCopiesOfUpdatedFiles.containsKey(DataType.Jar);
        tempCopiesOfUpdatedFiles.entrySet().stream()
            .forEach(entry -> {
                if (entry.getKey() == DataType.User) {
                    storage.saveFileEncrypted(cipherUtil.driver(), storage.getPath(entry.getKey()), entry.getValue().path);
                    storage.cleanupFile(FileSystemUtil.USERS_RFID_INDEX_FILE);
                    // The index is read back from the encrypted file just saved rather than from
                    // the temp copy, using a separate driver that the try block closes.
                    try(FileStoreDriver driver = cipherUtil.driver();
                        InputStream inputStream = driver.read(storage.getPath(entry.getKey()), 0, Files.size(storage.getPath(entry.getKey())), false);
                        OutputStream outputStream = driver.writeOpen(FileSystemUtil.USERS_RFID_INDEX_FILE, false)) {

                        createUsersIndexFile(inputStream, outputStream);
                    } catch (Throwable e) {
                        LOG.error("Error creating user index file");
                    }

                    storage.cleanupFile(entry.getValue().path);

                } else {
                    storage.saveFile(storage.getPath(entry.getKey()), entry.getValue().path);
                }
            });
        
        if (updatedJar) {
            logic.restartWithNewJar();
        } else if (!tempCopiesOfUpdatedFiles.isEmpty()) {
            // create a config to load the updated files into
            Configuration config = getBasConfigInstance();
            // run loaders / validator for each;
            tempCopiesOfUpdatedFiles.entrySet()
                    .stream()
                    .map(Map.Entry::getKey)
                    .forEach(type -> {
                        // load or flag in progress
                        loadAndSetConfig(type, config);
                    });
        }
    }

    /**
     * Deletes every recorded temp copy and marks its type UpdateRequired so the next sync
     * downloads it again.
     */
    private void deleteTempFilesAndPrepareReDownload() {
        tempCopiesOfUpdatedFiles.entrySet().stream()
                .forEach(e -> {
                    storage.cleanupFile(e.getValue().path);
                    stateManager.setStatus(e.getKey(), BasSyncState.ConfigurationState.UpdateRequired);
                });
    }

    private void initHttpClient() {
        this.client = logic.newHttpClient();
    }

    /**
     * Safe to call repeatedly: loadData reruns until initialized is set, which happens only once
     * the jar loads.
     */
    public void validateData() {
        if (!initialized) {
            loadData();
        }
    }

    public boolean isReady() {
        return stateManager.isReady();
    }

    /**
     * Order matters: hashes must be loaded before the temp scan compares files with them, and the
     * validator sets each type's status before the jar status decides whether configurations are
     * built.
     */
    private void loadData() {

        hashes.load(storage.getStorageDir(null).toString());
        cleanupAnyLeftoverRtaFilesInTempDir();

        hashValidator.validateHashesAndUpdateState(hashes, storage, stateManager, this);

        if (stateManager.getStatus(DataType.Jar) == BasSyncState.ConfigurationState.Synchronised
                && logic.loadJar(storage.getPath(DataType.Jar))) {

            Configuration config = getBasConfigInstance();
            loadConfigs(config);
            logic.updateConfig(config);
            initialized = true;
        }
    }

    /**
     * Loads the configuration class by name from the system class loader and calls its BasLogic
     * constructor, so this needs the jar to be loaded first; any failure is logged and rethrown as
     * a RuntimeException.
     */
    Configuration getBasConfigInstance() {
        try {
            LOG.info("Instantiating configuration");

            Class<?> basConfigClass = ClassLoader.getSystemClassLoader().loadClass("com.albenex.pss.javaagent.BasConfiguration");
            Constructor<?> ctor = basConfigClass.getConstructor(BasLogic.class);
            Object basConfigInstance = ctor.newInstance(logic);

            return (Configuration)basConfigInstance;

        } catch (Throwable e) {
            LOG.error("Failed to instantiate configuration.");
            throw new RuntimeException(e);
        }
    }

    /**
     * Profile data is read through logic's encrypted stream as UTF-8: Synchronised on success,
     * UpdateRequired when the file is missing or cannot be read or applied.
     */
    private void loadDeviceConfig(Configuration config) {
        // extract fields from DeviceConfig jar
        // NB; deviceConfig config will only be loaded if the jar has been loaded.
        Path configPath = storage.getPath(DataType.Profile);
        if (Files.exists(configPath)) {
            try (InputStreamReader reader = new InputStreamReader(logic.getEncryptedInputStream(configPath), StandardCharsets.UTF_8);) {
                config.setDeviceInfo(reader);
                LOG.info("Loaded local profile config");
                stateManager.setStatus(DataType.Profile, BasSyncState.ConfigurationState.Synchronised);
            } catch (Throwable e) {
                LOG.error(e, "Error loading device config");
                stateManager.setStatus(DataType.Profile, BasSyncState.ConfigurationState.UpdateRequired);
            }
        } else {
            stateManager.setStatus(DataType.Profile, BasSyncState.ConfigurationState.UpdateRequired);
        }
    }

    /**
     * Loads the specified configuration if the jar file is available.
     * @param type The type of configuration to load
     * @param config The configuration instance from the jar.
     */
    void loadAndSetConfig(DataType type, Configuration config) {

        // Profile data reaches the live configuration only after it loaded into the new one; User
        // data is revalidated and the live configuration told of the update only when valid. Other
        // types need no loading here.
        switch (type) {
            case Profile:
                loadDeviceConfig(config);
                if (stateManager.getStatus(DataType.Profile) == BasSyncState.ConfigurationState.Synchronised) {
                    logic.getConfig().setDeviceInfo(config);
                }
                break;
            case User:
                stateManager.setStatus(DataType.User, validateUserConfigAndUpdateState(config));
                if (stateManager.getStatus(DataType.User) == BasSyncState.ConfigurationState.Synchronised) {
                    logic.getConfig().usersUpdated();
                }
            default:
        }
    }

    /**
     * Only types already Synchronised after hash validation are reloaded, and a failed load
     * downgrades them to UpdateRequired.
     */
    private void loadConfigs(Configuration config) {

        if (stateManager.getStatus(DataType.User) == BasSyncState.ConfigurationState.Synchronised) {
            stateManager.setStatus(DataType.User, validateUserConfigAndUpdateState(config));
        }

        if (stateManager.getStatus(DataType.Profile) == BasSyncState.ConfigurationState.Synchronised) {
            loadDeviceConfig(config);
        }
    }

    /**
     * Validate user data On Success notify configuration of update. Else validation fails, update state to UpdateRequired.
     */
    private BasSyncState.ConfigurationState validateUserConfigAndUpdateState(Configuration config) {

        // Valid only if the file exists, decrypts and parses as well-formed JSON; any exception on
        // the way counts as a failure and yields UpdateRequired.
        Path dataPath = storage.getPath(DataType.User);
        if (Files.exists(dataPath)) {
            // validate data with Gson stream parser
            try (FileStoreDriver driver = cipherUtil.driver();
                 InputStream stream = driver.read(dataPath, 0, Files.size(dataPath), false);
                 InputStreamReader streamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                 JsonReader reader = new JsonReader(streamReader)) {

                if (isValidJson(reader)) {
                    config.usersUpdated();
                    return BasSyncState.ConfigurationState.Synchronised;
                }
                LOG.info("User data failed validation");
            } catch (Throwable e) {
                LOG.info("User data failed validation");
            }
        }

        return BasSyncState.ConfigurationState.UpdateRequired;
    }

    /**
     * Walks every token without keeping values, so only well-formedness is checked; JsonReader
     * throws on malformed input, and that and the AssertionError for any other token are caught
     * and turned into false.
     */
    private static boolean isValidJson(JsonReader reader) {

        try {
            // would be ideal if we could validate against a schema
            // rather than doing this.
            JsonToken token;
            while ((token = reader.peek()) != JsonToken.END_DOCUMENT && token != null) {
                switch (token) {
                    case BEGIN_ARRAY:
                        reader.beginArray();
                        break;
                    case END_ARRAY:
                        reader.endArray();
                        break;
                    case BEGIN_OBJECT:
                        reader.beginObject();
                        break;
                    case END_OBJECT:
                        reader.endObject();
                        break;
                    case NAME:
                        reader.nextName();
                        break;
                    case STRING:
                    case NUMBER:
                    case BOOLEAN:
                    case NULL:
                        reader.skipValue();
                        break;
                    default:
                        throw new AssertionError(token);
                }
            }

        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * Download cancellation errors are only logged so deletion still happens; only Profile and
     * User are marked UpdateRequired, leaving the Jar status as it was.
     */
    public void deleteData() {

        try {
            if (downloadScheduler != null) {
                downloadScheduler.cancelDownloads();
            }
        } catch (Throwable e) {
            LOG.warn("Problem cancelling downloads : %s", e.getMessage());
        }

        LOG.info("Delete data");
        storage.deleteConfigData();
        stateManager.setStatus(DataType.Profile, BasSyncState.ConfigurationState.UpdateRequired);
        stateManager.setStatus(DataType.User, BasSyncState.ConfigurationState.UpdateRequired);
    }

    /**
     * A non-static inner class so it can use the enclosing hashValidator; hash and size are
     * computed on first request and cached, and their public fields can be set directly to skip
     * that.
     */
    public class TempFileDetails {

        DataType type;
        public String hash;
        public Long size;
        Path path;

        public TempFileDetails(DataType type, Path path) {
            this.type = type;
            this.path = path;
        }

        String getHash() {
            if (hash == null) {
                // Hashing reads the file through the validator, with type.encrypted telling it
                // whether the file is encrypted.
                hash = hashValidator.getFileHash(this, type.encrypted);
            }
            return hash;
        }

        Long getSize() throws IOException {
            if (size == null) {
                // size as adjusted for the data type
                size = type.adjustedSize(Files.size(path));
            }

            return size;
        }

    }

}
