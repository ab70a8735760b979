package com.albenex.pss.dock.platform.discovery.util;

/**
 * Keeps the device from being reset while the program shows it is alive.
 */
public interface Watchdog {

    /**
     * The program is alive; reason names the work that shows it.
     */
    void kick(String reason);

    /**
     * Work that may take up to secs seconds without a kick is starting: keep the watchdog fed
     * until then.
     */
    void kickPeriodically(String reason, long secs);

    /**
     * The program or device is about to restart on purpose: stop watching, so the restart is not
     * turned into a reset.
     */
    void expectRestart(String reason);
}
