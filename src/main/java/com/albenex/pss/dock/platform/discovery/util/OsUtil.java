package com.albenex.pss.dock.platform.discovery.util;

import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.io.IOException;

/**
 * OS actions, all carried out through the installed platform provider.
 */
public class OsUtil {
    private static final Log LOG = Log.makeLog();

    public static void reboot(boolean factoryReset) throws IOException {
        LOG.info("Rebooting%s", factoryReset ? " with factory reset" : "");
        PlatformUtil.reboot(factoryReset);
    }

    public static void restart() throws IOException {
        LOG.info("Restarting");
        PlatformUtil.restart();
    }

    /**
     * Runs the command with its output logged. A non-zero exit code throws.
     */
    public static void runCmd(ProcessCommand command) throws InterruptedException, IOException {
        int exitCode = PlatformUtil.execForeground(command);
        if (exitCode != 0) {
            throw new IOException(command + " exited with " + exitCode);
        }
    }

    /**
     * Moves the system clock by offsetMs (to whole seconds). A failure is logged only.
     */
    public static void setSystemTimeOffset(long offsetMs) {
        long seconds = (System.currentTimeMillis() + offsetMs) / 1000;
        try {
            runCmd(ProcessCommand.withArgs("date", "-s", "@" + seconds));
        } catch (InterruptedException | IOException e) {
            LOG.error(e, "Failed to set the system time");
        }
    }
}
