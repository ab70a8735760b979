/*
 * An implementation of PlatformProvider for a Linux host, suitable for PlatformUtil.init. It
 * supplies the default file system, process launching through ProcessUtils and Runtime.exec,
 * systemctl and reboot commands, fixed port numbers, the eth0 MAC address, StatusLeds.DummyLed
 * objects and a DCButtonController. Most methods delegate directly or return constants, and the
 * service and RTA hooks do nothing.
 */
package com.albenex.pss.dock.platform.discovery.fs;

import com.albenex.pss.dock.platform.discovery.ButtonController;
import com.albenex.pss.dock.platform.discovery.DCButtonController;
import com.albenex.pss.dock.platform.discovery.leds.LedType;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds;
import com.albenex.pss.dock.platform.discovery.util.LinuxWatchdog;
import com.albenex.pss.dock.platform.discovery.util.ProcessCommand;
import com.albenex.pss.dock.platform.discovery.util.ProcessUtils;
import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class DefaultPlatformProvider implements PlatformProvider {

    private static final int DEVAGENT_HTTP_PROXY_PORT = 8081;

    private static final int HTTP_MANAGEMENT_PORT = 8080;

    /**
     * The interface whose hardware address getMacAddress reports.
     */
    private static final String NETWORK_NAME = "eth0";

    @Override
    public FileSystem getFileSystem() {
        return FileSystems.getDefault();
    }

    @Override
    public Path getPath(String path, String... more) {
        // Paths resolve against the default file system, so they refer to the real host.
        return getFileSystem().getPath(path, more);
    }

    @Override
    public int execForeground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, boolean waitStdout, boolean waitStderr, boolean wrapOsToLog) throws InterruptedException, IOException {
        // All arguments pass straight to ProcessUtils; callers in this code pass null filter
        // arrays.
        return ProcessUtils.execForeground(command, stdoutFilterFactories, stderrFilterFactories, waitStdout, waitStderr, wrapOsToLog);
    }

    @Override
    public Watchdog newWatchdog(FileSystem fileSystem) {
        return new LinuxWatchdog(fileSystem);
    }

    @Override
    public void exec(String command) throws IOException {
        // Runtime.exec(String) splits the command on whitespace and returns without waiting, so
        // the exit status and any later errors go unseen.
        Runtime.getRuntime().exec(command);
    }

    @Override
    public String getHostname() throws IOException {
        // Reads the kernel hostname file and passes its contents through StringUtil.trimToNull; a
        // read failure propagates as IOException.
        return StringUtil.trimToNull(Files.readString(Paths.get("/proc/sys/kernel/hostname")));
    }

    @Override
    public boolean isServiceEnabled(Path path) {
        // A service counts as enabled when the given path exists.
        return Files.exists(path);
    }

    @Override
    public void startup(Runnable start, Runnable stop) {
        // start runs on the caller's thread before this method returns.
        start.run();
    }

    @Override
    public void restart() throws IOException {
        // With --no-block, systemctl queues the restart and returns at once.
        exec("systemctl --no-block restart pss-discovery");
    }

    /**
     * The /run/factory.reset marker is made before the reboot command is started.
     */
    @Override
    public void reboot(boolean factoryReset) throws IOException {
        // If touch cannot be started, the IOException leaves this method before reboot runs, and
        // touch's exit code is not checked. On interrupt the flag is restored and the reboot still
        // goes ahead.
        if (factoryReset) {
            try {
                execForeground(ProcessCommand.withArgs("touch", "/run/factory.reset"), null, null, true, true, true);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        exec("reboot");
    }

    @Override
    public String additionalResources() {
        return null;
    }

    @Override
    public int getRTAServerPort() {
        return DEVAGENT_HTTP_PROXY_PORT;
    }

    @Override
    public int getDiscoveryClientPort() {
        return 9009;
    }

    @Override
    public int getDiscoveryServerPort() {
        return 9010;
    }

    @Override
    public int getHttpManagementPort() {
        return HTTP_MANAGEMENT_PORT;
    }

    @Override
    public int getUsbDeviceManagerPort() {
        return 9013;
    }


    @Override
    public String getMacAddress() {
        try {
            NetworkInterface ni = NetworkInterface.getByName(NETWORK_NAME);
            // Returns null when eth0 is absent or has no hardware address.
            if (ni == null || ni.getHardwareAddress() == null) {
                return null;
            }

            byte[] mac = ni.getHardwareAddress();
            String[] hex = new String[mac.length];
            for (int i = 0; i < mac.length; i++) {
                // %02X gives two uppercase digits per byte, including negative bytes: 0x0A becomes
                // "0A" and 0xAB becomes "AB", so six bytes join into a form like "0A-AB-…".
                hex[i] = String.format("%02X", mac[i]);
            }
            return String.join("-", hex);
        } catch (SocketException e) {
            return null;
        }
    }

    @Override
    public void initService() {
    }

    @Override
    public void startRTA() {
    }

    @Override
    public void stopRTA() {
    }

    @Override
    public StatusLeds.AbstractLed[] getLEDS() {
        // One DummyLed for each of power, system and comms, in that order.
        return new StatusLeds.DummyLed[] {
                new StatusLeds.DummyLed(LedType.power),
                new StatusLeds.DummyLed(LedType.system),
                new StatusLeds.DummyLed(LedType.comms),
        };
    }

    @Override
    public ButtonController getButtonController() {
        // Each call builds a new controller, and each one scans the devices again.
        return new DCButtonController();
    }

    @Override
    public void writeFile(Path path, byte[] bytes) throws IOException {
        // SYNC makes each write reach storage before returning, while CREATE and TRUNCATE_EXISTING
        // replace any existing content.
        Files.write(path, bytes, StandardOpenOption.SYNC, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

}
