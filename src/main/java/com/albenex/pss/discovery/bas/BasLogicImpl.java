/*
 * Bridges the charger base (icb) and the BAS agent code. It runs the BAS sync on its own
 * single-thread executor, attaches a downloaded jar to the system class loader, creates the agent
 * logic from that jar by reflection and forwards control calls to it. Calls must come in order:
 * init() starts the sync and releases the started latch, loadJar() makes the agent class reachable
 * before initAgentLogic(), and stop() discards the agent logic. State, settings, encrypted
 * storage, device updates and restarts are handed to icb, and data streams to the sync.
 */
package com.albenex.pss.discovery.bas;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.bas.sync.BasSync;
import com.albenex.pss.discovery.bas.sync.Configuration;
import com.albenex.pss.discovery.device.PssDevicesUpdateAdto;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.DockControllerSettingsAdto;
import com.albenex.pss.discovery.util.BasOsUtil;
import com.albenex.pss.discovery.util.CipherUtilWrapper;
import com.albenex.pss.discovery.util.LatchedFuture;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BasLogicImpl implements BasLogic {
    private static final Log LOG = Log.makeLog();

    private final IntelligentChargerBaseImpl icb;
    private final ExternalAgentLogicImpl externalAgentLogic;

    private ScheduledExecutorService syncExecutor;
    private BasSync basSync;
    /**
     * Held as Object and cast back by getConfig; only updateConfig writes it.
     */
    private Object basConfig;
    /**
     * Set only by a successful loadJar and never cleared here.
     */
    private boolean deviceConfigJarLoaded;
    /**
     * volatile so that the delegating methods on other threads see the agent logic that
     * initAgentLogic assigns and that stop clears.
     */
    private volatile Logic agentLogic;

    private final JavaAgentController javaAgentController;
    private final int webServerPort;

    /**
     * Completed at the end of init whether or not the sync started, so isJarAndConfigReady waits
     * for init to finish rather than for it to succeed.
     */
    private final LatchedFuture<Boolean> started = new LatchedFuture<>();

    public BasLogicImpl(IntelligentChargerBaseImpl icb, ExternalAgentLogicImpl externalAgentLogic, JavaAgentController javaAgentController, int webServerPort) {
        this.icb = icb;
        this.externalAgentLogic = externalAgentLogic;
        this.javaAgentController = javaAgentController;
        this.webServerPort = webServerPort;
    }

    @Override
    public void init() {
        syncExecutor = ThreadUtil.newSingleThreadScheduledExecutor("bas-sync", 0, true, false);
        basSync = BasSync.createDefault(this, syncExecutor);
        try {
            // Checks that the system class loader is a BasClassLoader
            BasClassLoader cl = (BasClassLoader) ClassLoader.getSystemClassLoader();
            // Because the cast comes first, a wrong class loader skips basSync.init() entirely and
            // is logged as a configuration error.
            basSync.init();
        } catch (ClassCastException e) {
            LOG.error(e, "Class loader may be incorrectly configured.");
        } catch (Throwable e) {
            LOG.error(e, "Error starting RTA sync");
        }

        started.set(true);
    }

    @Override
    public void shutdown() {
        if (syncExecutor != null) {
            // shutdownNow cancels queued sync tasks and tries to interrupt running ones before the
            // sync itself is shut down; both fields are nulled so a second shutdown does nothing.
            syncExecutor.shutdownNow();
            syncExecutor = null;
        }

        if (basSync != null) {
            basSync.shutdown();
            basSync = null;
        }
    }

    @Override
    public Configuration getConfig() {
        return (Configuration) basConfig;
    }

    @Override
    public void updateConfig(Configuration config) {
        basConfig = config;
    }

    @Override
    public boolean isDeviceConfigJarLoaded() {
        return deviceConfigJarLoaded;
    }

    @Override
    public boolean isJarAndConfigReady() {
        // Waits up to 60 seconds for init to complete; a timeout or interruption is swallowed and
        // the check below runs on whatever state exists.
        if (!started.isDone()) {
            try {
                started.get(60, TimeUnit.SECONDS);
            } catch (Throwable e) {
                // Just proceed
            }
        }
        return isDeviceConfigJarLoaded() && basSync.isReady();
    }

    @Override
    public void restartWithNewJar() {
        icb.restart();
    }

    /**
     * Called when BAS determines it cannot run because the disk is running out of space. Restarts in the hope that something changes.
     */
    @Override
    public void restartDueToSpaceIssues() {
        try {
            // The count is incremented through icb before the restart, so a stored 2 becomes 3; if
            // reading or writing throws, the restart is skipped too.
            int nospaceRestarts = icb.readNoSpaceRestarts();
            icb.writeNoSpaceRestarts(nospaceRestarts + 1);
            icb.restart();
        } catch (Exception e) {
            LOG.warn(e, "Unable to increment nospace restarts count. Can't restart... : %s", e.getMessage());
        }
    }

    @Override
    public boolean loadJar(Path jarPath) {
        try {
            // A null path fails without touching the class loader or the loaded flag.
            if (jarPath == null) {
                return false;
            }
            LOG.info("Attaching RTA jar");
            ((BasClassLoader) ClassLoader.getSystemClassLoader()).add(jarPath.toUri().toURL());
            deviceConfigJarLoaded = true;
            return true;
        } catch (Throwable e) {
            LOG.error(e, "There was an error attaching the RTA jar");
        }
        return false;
    }

    @Override
    public ExternalAgentPollingClient newHttpClient() {
        return externalAgentLogic.getBasClient();
    }

    @Override
    public Path newTempFilePath(String... suffixes) {
        // For example, suffixes ".jar" and ".tmp" give a random UUID followed by ".jar.tmp"; with
        // no suffixes the name is the bare UUID.
        String name = UUID.randomUUID() + String.join("", suffixes);
        Path downloadPath = BasOsUtil.getDownloadPath();
        if (!Files.exists(downloadPath)) {
            // Failing to create the directory is only logged, and the path is still returned.
            try {
                Files.createDirectories(downloadPath);
            } catch (IOException e) {
                LOG.warn(e, "Error creating temp dir: %s", e.getMessage());
            }
        }
        return downloadPath.resolve(name);
    }

    public Logic logic() {
        return agentLogic;
    }

    @Override
    public void initAgentLogic(Watchdog watchdog) {
        // getAgentLogicInstance throws a RuntimeException outside the try, so a failed
        // instantiation reaches the caller and leaves agentLogic unchanged. Only errors from
        // start() are logged, and in that case agentLogic stays set.
        agentLogic = getAgentLogicInstance(watchdog);
        try {
            agentLogic.start();
        } catch (Exception e) {
            LOG.error(e, "Error starting agent logic");
        }
    }

    Logic getAgentLogicInstance(Watchdog watchdog) {
        try {
            LOG.info("Instantiating agent logic");
            // Looked up by name through the system class loader, so the class must be reachable
            // there, as after loadJar; the constructor must take exactly these six parameter types
            // in this order.
            Class<?> agentLogicClass = ClassLoader.getSystemClassLoader().loadClass("com.albenex.pss.javaagent.AgentLogicImpl");
            Constructor<?> ctor = agentLogicClass.getConstructor(BasLogic.class, ExternalAgentLogic.class, Watchdog.class, JavaAgentController.class, int.class, String.class);
            Object agentLogicInstance = ctor.newInstance(this, externalAgentLogic, watchdog, javaAgentController, webServerPort, PlatformUtil.additionalResources());
            return (Logic) agentLogicInstance;
        } catch (Throwable e) {
            // The cause is not logged here; it travels inside the wrapping RuntimeException.
            LOG.error("Failed to instantiate agent logic.");
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isActive() {
        // The agent logic is null before initAgentLogic and after stop(), so these delegates
        // report false or do nothing. Each reads the field once, as stop() may clear it meanwhile.
        Logic logic = agentLogic;
        return logic != null && logic.isActive();
    }

    @Override
    public boolean isReady() {
        Logic logic = agentLogic;
        return logic != null && logic.isReady();
    }

    @Override
    public void activate() {
        Logic logic = agentLogic;
        if (logic != null) {
            logic.activate();
        }
    }

    @Override
    public void deactivate() {
        Logic logic = agentLogic;
        if (logic != null) {
            logic.deactivate();
        }
    }

    @Override
    public void touchAssignScan(String devicePortId, TouchAssignInitiator touchAssignInitiator) {
        Logic logic = agentLogic;
        if (logic != null) {
            logic.touchAssignScan(devicePortId, touchAssignInitiator);
        }
    }

    @Override
    public void updateState(DockControllerBasState state) {
        icb.updateBasState(state, false);
    }

    @Override
    public DockControllerBasState getState() {
        return icb.getBasState();
    }

    @Override
    public int getDownloadChunkDelayMs() {
        return settings().basDownloadChunkDelayMs;
    }

    @Override
    public int getMaxDownloadChunkSize() {
        return settings().basMaxDownloadChunkSize;
    }

    /** Settings that could not be read at start give the defaults. */
    private DockControllerSettingsAdto settings() {
        DockControllerSettingsAdto settings = icb.getDockControllerSettings();
        return settings != null ? settings : DockControllerSettingsAdto.defaultSettings();
    }

    @Override
    public InputStream getEncryptedInputStream(Path path) throws Throwable {
        return icb.getKeyGenEncryptedInputStream(path);
    }

    @Override
    public OutputStream getEncryptedOutputStream(Path path) throws Throwable {
        return icb.getKeyGenEncryptedOutputStream(path);
    }

    @Override
    public void deleteData() {
        // This and the two stream methods below rely on basSync, which is null before init and
        // after shutdown.
        basSync.deleteData();
    }

    @Override
    public InputStream getInputStreamForType(DataType dataType) throws Throwable {
        return basSync.getInputStreamForType(dataType);
    }

    @Override
    public OutputStream getOutputStreamForType(DataType type) throws Throwable {
        return basSync.getOutputStreamForType(type);
    }

    @Override
    public String getDockControllerId() {
        return icb.getDid();
    }

    /**
     * synchronized so that concurrent stops shut the agent logic down once; a second caller finds
     * the field already null.
     */
    @Override
    public synchronized void stop() {
        if (agentLogic != null) {
            agentLogic.shutdown();
            agentLogic = null;
        }
    }

    @Override
    public void updateDevices(PssDevicesUpdateAdto adto) {
        icb.getDeviceManager().updatePssDevices(adto);
    }

    @Override
    public CipherUtilWrapper cipherUtil() {
        return CipherUtilWrapper.getInstance();
    }

    /**
     * Called from BAS to indicate to ICB that we are not rebooting due to space issues, so it should reset the restart count.
     */
    @Override
    public void resetNospaceCount() {
        try {
            int nospaceRestarts = icb.readNoSpaceRestarts();
            // Writes only when the count is above zero, so when no nospace restarts are recorded
            // no write happens.
            if (nospaceRestarts > 0) {
                LOG.info("Resetting nospace restarts");
                icb.writeNoSpaceRestarts(0);
            }
        } catch (Exception e) {
            LOG.warn(e, "Unable to reset nospace restarts count : %s", e.getMessage());
        }
    }
}
