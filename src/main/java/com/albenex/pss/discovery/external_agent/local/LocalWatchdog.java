/*
 * Implements Watchdog by only logging each call with its reason, plus the given time for periodic
 * kicks; it never acts on a kick or an expected restart.
 */
package com.albenex.pss.discovery.external_agent.local;

import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.dock.platform.util.Log;

public class LocalWatchdog implements Watchdog {
    private static final Log LOG = Log.makeLog();

    @Override
    public void kick(String reason) {
        LOG.info("kick: %s", reason);
    }

    @Override
    public void kickPeriodically(String reason, long time) {
        LOG.info("kickPeriodically: %s [%s]", reason, time);
    }

    @Override
    public void expectRestart(String reason) {
        LOG.info("expectRestart: %s", reason);
    }
}
