/*
 * Gives the rest of the program static access to the platform through one PlatformProvider held in
 * a static field, forwarding each call to it. init must run first: until then provider is null,
 * and every other method throws NullPointerException. The methods add no logic beyond filling in
 * defaults for the shorter execForeground overloads, and getLEDs forwards to getLEDS.
 */
package com.albenex.pss.dock.platform.discovery.fs;

import com.albenex.pss.dock.platform.discovery.ButtonController;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds;
import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;
import com.albenex.pss.dock.platform.discovery.util.ProcessCommand;
import com.albenex.pss.dock.platform.discovery.util.ProcessUtils;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;

import java.io.IOException;
import java.nio.file.Path;

public class PlatformUtil {

    /**
     * Shared by all callers and replaced on each successful init call.
     */
    private static PlatformProvider provider;

    public static void init(PlatformProvider provider) {
        // A null provider is rejected before anything changes, so any earlier provider stays in
        // place.
        if (provider != null) {
            // The provider is stored before FileSystemUtil.init and initService run, so anything
            // they reach through PlatformUtil already sees the new provider.
            PlatformUtil.provider = provider;
            FileSystemUtil.init();
            provider.initService();
        } else {
            throw new IllegalArgumentException("A platform provider is required");
        }
    }

    public static Path getPath(String path, String... more) {
        return provider.getPath(path, more);
    }

    public static int execForeground(ProcessCommand command) throws InterruptedException, IOException {
        // Defaults are no output filters, waiting for both stdout and stderr, and wrapOsToLog set
        // to true.
        return execForeground(command, null, null, true, true);
    }

    public static int execForeground(ProcessCommand command,
            ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories,
            boolean waitStdout, boolean waitStderr) throws InterruptedException, IOException {
        // wrapOsToLog is fixed to true here.
        return provider
                .execForeground(command, stdoutFilterFactories, stderrFilterFactories, waitStdout, waitStderr, true);
    }

    public static int execForeground(ProcessCommand command,
            ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories,
            boolean waitStdout, boolean waitStderr, boolean wrapOsToLog)
            throws InterruptedException, IOException {
        return provider
                .execForeground(command, stdoutFilterFactories, stderrFilterFactories, waitStdout, waitStderr,
                        wrapOsToLog);
    }

    public static Watchdog newWatchdog() {
        // The watchdog is built on the provider's own file system, so it sees the same paths as
        // getPath.
        return provider.newWatchdog(provider.getFileSystem());
    }

    public static void exec(String command) throws IOException {
        provider.exec(command);
    }

    public static String getHostname() throws IOException {
        return provider.getHostname();
    }

    public static boolean isServiceEnabled(Path path) {
        return provider.isServiceEnabled(path);
    }

    public static void startup(Runnable start, Runnable stop) {
        provider.startup(start, stop);
    }

    public static void restart() throws IOException {
        provider.restart();
    }

    public static void reboot(boolean factoryReset) throws IOException {
        provider.reboot(factoryReset);
    }

    public static String additionalResources() {
        return provider.additionalResources();
    }

    public static int getRTAServerPort() {
        return provider.getRTAServerPort();
    }

    public static int getDiscoveryClientPort() {
        return provider.getDiscoveryClientPort();
    }

    public static int getDiscoveryServerPort() {
        return provider.getDiscoveryServerPort();
    }

    public static int getHttpManagementPort() {
        return provider.getHttpManagementPort();
    }

    public static int getUsbDeviceManagerPort() {
        return provider.getUsbDeviceManagerPort();
    }

    public static void startRTA() {
        provider.startRTA();
    }

    public static void stopRTA() {
        provider.stopRTA();
    }

    public static StatusLeds.AbstractLed[] getLEDs() {
        return provider.getLEDS();
    }

    public static ButtonController getButtonController() {
        return provider.getButtonController();
    }

    public static void writeFile(Path path, byte[] bytes) throws IOException {
        provider.writeFile(path, bytes);
    }

    public static String getMacAddress() {
        return provider.getMacAddress();
    }
}
