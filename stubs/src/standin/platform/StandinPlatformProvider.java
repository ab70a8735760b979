/*
 * Stand-in for the dock's hardware and OS, for running the dock controller on an ordinary machine.
 * Every path is rooted under the folder named by -Dstandin.root (default ./dock-root); the commands
 * the dock would run on its OS (reboot, restart, systemctl, nft, tc, upgrade scripts, ...) are
 * recorded in the log and in <root>/commands.log instead of being run; LED changes are logged; the
 * RESET/FUNCTION buttons are read from the FIFO <root>/dev/input/event0 (see ButtonPress). The
 * HTTP and USB device manager ports can be moved with -Dstandin.httpPort and -Dstandin.usbPort.
 */
package standin.platform;

import com.albenex.pss.discovery.external_agent.local.LocalWatchdog;
import com.albenex.pss.dock.platform.discovery.fs.DefaultPlatformProvider;
import com.albenex.pss.dock.platform.discovery.leds.LedType;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds;
import com.albenex.pss.dock.platform.discovery.util.ProcessCommand;
import com.albenex.pss.dock.platform.discovery.util.ProcessUtils;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.dock.platform.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class StandinPlatformProvider extends DefaultPlatformProvider {
    private static final Log LOG = Log.makeLog();

    private final Path root = Paths.get(System.getProperty("standin.root", "dock-root")).toAbsolutePath();

    @Override
    public Path getPath(String path, String... more) {
        Path p = Paths.get(path, more);
        return p.isAbsolute() && !p.startsWith(root) ? root.resolve(p.toString().substring(1)) : p;
    }

    @Override
    public int getHttpManagementPort() {
        return Integer.getInteger("standin.httpPort", super.getHttpManagementPort());
    }

    @Override
    public int getUsbDeviceManagerPort() {
        return Integer.getInteger("standin.usbPort", super.getUsbDeviceManagerPort());
    }

    @Override
    public int execForeground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, boolean waitStdout, boolean waitStderr, boolean wrapOsToLog) throws IOException {
        record(String.valueOf(command));
        return 0;
    }

    @Override
    public Watchdog newWatchdog(FileSystem fileSystem) {
        return new LocalWatchdog();
    }

    @Override
    public void exec(String command) throws IOException {
        record(command);
    }

    @Override
    public String getHostname() {
        return "standin-dock";
    }

    @Override
    public void restart() throws IOException {
        record("restart");
    }

    @Override
    public void reboot(boolean factoryReset) throws IOException {
        record(factoryReset ? "reboot factory-reset" : "reboot");
    }

    /** Makes the button FIFO that DCButtonController reads, and starts the Apache proxy stand-in. */
    @Override
    public void initService() {
        try {
            ApacheProxy.start(getRTAServerPort());
        } catch (Exception e) {
            LOG.warn("Apache proxy stand-in not started: %s", e.getMessage());
        }
        Path fifo = getPath("/dev/input/event0");
        try {
            Files.createDirectories(fifo.getParent());
            if (!Files.exists(fifo)) {
                new ProcessBuilder("mkfifo", fifo.toString()).inheritIO().start().waitFor();
            }
        } catch (IOException | InterruptedException e) {
            LOG.error(e, "Could not make %s", fifo);
        }
    }

    @Override
    public StatusLeds.AbstractLed[] getLEDS() {
        return new StatusLeds.AbstractLed[] { new LoggedLed(LedType.power), new LoggedLed(LedType.system), new LoggedLed(LedType.comms) };
    }

    private static class LoggedLed extends StatusLeds.AbstractLed {
        LoggedLed(LedType type) {
            super(type);
        }

        @Override
        protected void apply(StatusLeds.Mode mode) {
            LOG.info("LED %s: %s", type, mode);
        }
    }

    private synchronized void record(String command) throws IOException {
        LOG.info("OS command (recorded, not run): %s", command);
        Files.createDirectories(root);
        Files.write(root.resolve("commands.log"), (command + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
