/*
 * Defines the platform operations that PlatformUtil forwards its static calls to: file system
 * access, process execution, service control, reboot, port numbers, network identity, LEDs, the
 * button controller and synced file writes. One implementation is installed through
 * PlatformUtil.init and then serves every caller.
 */
package com.albenex.pss.dock.platform.discovery.fs;

import com.albenex.pss.dock.platform.discovery.ButtonController;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds;
import com.albenex.pss.dock.platform.discovery.util.ProcessCommand;
import com.albenex.pss.dock.platform.discovery.util.ProcessUtils;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Path;

public interface PlatformProvider {

    FileSystem getFileSystem();

    Path getPath(String path, String... more);

    int execForeground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories,
            ProcessUtils.FilterFactory[] stderrFilterFactories, boolean waitStdout, boolean waitStderr,
            boolean wrapOsToLog) throws InterruptedException, IOException;

    Watchdog newWatchdog(FileSystem fileSystem);

    void exec(String command) throws IOException;

    String getHostname() throws IOException;

    boolean isServiceEnabled(Path path);

    void startup(Runnable start, Runnable stop);

    void restart() throws IOException;

    /**
     * When factoryReset is true, DefaultPlatformProvider writes a marker file before rebooting.
     */
    void reboot(boolean factoryReset) throws IOException;

    String additionalResources();

    int getRTAServerPort();

    int getDiscoveryClientPort();

    int getDiscoveryServerPort();

    int getHttpManagementPort();

    int getUsbDeviceManagerPort();

    String getMacAddress();

    void initService();

    void startRTA();

    void stopRTA();

    StatusLeds.AbstractLed[] getLEDS();

    ButtonController getButtonController();

    void writeFile(Path path, byte[] bytes) throws IOException;

}
