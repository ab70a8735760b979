package com.albenex.pss.dock.platform.discovery.platform;

import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.util.OsUtil;
import com.albenex.pss.dock.platform.discovery.util.ProcessCommand;

import java.io.IOException;

/**
 * systemd unit control through systemctl. A failing systemctl throws IOException.
 */
public class Systemd {
    private static final String SYSTEMCTL = "systemctl";
    private static final String WANTS_DIR = "/etc/systemd/system/multi-user.target.wants";

    public static void startUnit(String unit) throws IOException, InterruptedException {
        systemctl("start", unit);
    }

    public static void stopUnit(String unit) throws IOException, InterruptedException {
        systemctl("stop", unit);
    }

    public static void restartUnit(String unit) throws IOException, InterruptedException {
        systemctl("restart", unit);
    }

    public static void enableUnit(String unit) throws IOException, InterruptedException {
        systemctl("enable", unit);
    }

    public static void disableUnit(String unit) throws IOException, InterruptedException {
        systemctl("disable", unit);
    }

    /**
     * Enabled means the unit is linked into multi-user.target's wants.
     */
    public static boolean isEnabled(String unit) {
        return PlatformUtil.isServiceEnabled(PlatformUtil.getPath(WANTS_DIR, unit));
    }

    private static void systemctl(String action, String unit) throws IOException, InterruptedException {
        OsUtil.runCmd(ProcessCommand.withArgs(SYSTEMCTL, action, unit));
    }
}
