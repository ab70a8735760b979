package com.albenex.pss.discovery.bas;

import com.albenex.pss.discovery.bas.sync.Configuration;
import com.albenex.pss.discovery.device.PssDevicesUpdateAdto;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.util.CipherUtilWrapper;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * Operations the BAS side uses on its host: lifecycle, configuration, RTA jar loading, agent logic
 * control, state reporting and encrypted storage.
 */
public interface BasLogic {
    void init();

    void shutdown();

    Configuration getConfig();

    void updateConfig(Configuration config);

    boolean isDeviceConfigJarLoaded();

    boolean isJarAndConfigReady();

    void restartWithNewJar();

    /**
     * Returns whether the jar was attached to the class loader.
     */
    boolean loadJar(Path path);

    ExternalAgentPollingClient newHttpClient();

    /**
     * The suffixes are joined and appended to a generated file name.
     */
    Path newTempFilePath(String... suffix);

    void initAgentLogic(Watchdog watchdog);

    boolean isActive();

    boolean isReady();

    void activate();

    void deactivate();

    void touchAssignScan(String devicePortId, TouchAssignInitiator touchAssignInitiator);

    void updateState(DockControllerBasState state);

    DockControllerBasState getState();

    int getDownloadChunkDelayMs();

    int getMaxDownloadChunkSize();

    /**
     * Streams read or write through encryption. Any failure is thrown to the caller.
     */
    InputStream getEncryptedInputStream(Path downloadFile) throws Throwable;

    OutputStream getEncryptedOutputStream(Path tempFile) throws Throwable;

    void deleteData();

    InputStream getInputStreamForType(DataType dataType) throws Throwable;

    OutputStream getOutputStreamForType(DataType type) throws Throwable;

    String getDockControllerId();

    void stop();

    void updateDevices(PssDevicesUpdateAdto json);

    CipherUtilWrapper cipherUtil();

    // Called when BAS determines it cannot run because the disk is running out of space. Restarts in the hope that something changes.
    void restartDueToSpaceIssues();

    // Called from BAS to indicate to ICB that we are not rebooting due to space issues, so it should reset the restart count.
    void resetNospaceCount();
}
