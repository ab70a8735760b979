package com.albenex.pss.dock.platform.discovery.platform;

import com.albenex.pss.dock.platform.discovery.util.OsUtil;
import com.albenex.pss.dock.platform.discovery.util.ProcessCommand;
import com.albenex.pss.dock.platform.util.Log;

import java.io.IOException;

/**
 * The daemon that runs the network interfaces of docked devices, set through its control tool.
 * Failures are logged only.
 */
public class Pssifd {
    private static final Log LOG = Log.makeLog();
    private static final String PSSIFD_CTL = "/usr/bin/pssifd-ctl";

    /**
     * Turns forwarding between docked devices and the network on or off.
     */
    public static void configure(boolean forwarding) {
        run(ProcessCommand.withArgs(PSSIFD_CTL, "forwarding", forwarding ? "on" : "off"));
    }

    /**
     * Puts the daemon back to its own default settings.
     */
    public static void restoreDefaults() {
        run(ProcessCommand.withArgs(PSSIFD_CTL, "defaults"));
    }

    private static void run(ProcessCommand command) {
        try {
            OsUtil.runCmd(command);
        } catch (IOException | InterruptedException e) {
            LOG.error(e, "Failed to configure pssifd: %s", command);
        }
    }
}
