/*
 * Stores a VMA root CA PEM sent by a command in the dock configuration and then reboots the dock.
 * An empty PEM fails, and a PEM equal to the stored one succeeds with no change. Otherwise a copy
 * of the config with the new CA is written. Only a successful write completes the command as
 * successful and schedules a reboot three seconds later.
 */
package com.albenex.pss.discovery.external_agent.command;

import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.util.ObjectUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Handles VMA enrollment functionality.
 */
public class VmaEnrollCommandHandler {
    private static final Log LOG = Log.makeLog();
    
    private final ExternalAgentLogicImpl logic;
    /**
     * Used only by scheduleTask; left package-private and non-final, unlike the other fields.
     */
    ScheduledExecutorService executor;
    private final IntelligentChargerBaseImpl dockController;
    private final String pem;
    private final int id;

    public VmaEnrollCommandHandler(ExternalAgentLogicImpl logic, ScheduledExecutorService executor, int id, IntelligentChargerBaseImpl dockController, String pem) {
        this.logic = logic;
        this.executor = executor;
        this.dockController = dockController;
        this.pem = pem;
        this.id = id;
    }

    public void execute() {
        if (pem == null || pem.trim().isEmpty()) {
            LOG.error("VMA PEM is null or empty in the command, cannot enroll VMA");
            logic.commandComplete(id, false);
            return;
        }
        String existingVmaRootCa = dockController.getConfig().getPemEncodedVmaCa();
        if (ObjectUtil.areEqual(existingVmaRootCa, pem)) {
            LOG.info("VMA root CA is already set to the provided value, skipping update.");
            logic.commandComplete(id, true);
            return;
        }
        if (existingVmaRootCa != null) {
            LOG.info("VMA root CA update in config: existing '%s', new '%s'", existingVmaRootCa, pem);
        } else {
            LOG.info("Setting VMA root CA to '%s'", pem);
        }
        // The new CA is set on a configuration built from the current one and persisted with
        // writeConfiguration; getConfig's instance is not modified here.
        DockControllerConfiguration copyOfConfig = new DockControllerConfiguration(dockController.getConfig());
        copyOfConfig.setPemEncodedVmaCa(pem);
        if (!dockController.writeConfiguration(copyOfConfig)) {
            LOG.error("Failed to write VMA root CA to dock configuration, completing command %d with failure", this.id);
            logic.commandComplete(id, false);
            return;
        } else {
            logic.commandComplete(id, true);
        }
        // Reached only after a successful write and after completion has been reported.
        scheduleTask(dockController::reboot, 3);
    }

    /**
     * Runs the task once on the executor after the given delay in seconds.
     */
    void scheduleTask(Runnable runnable, int delayInSeconds) {
        executor.schedule(runnable, delayInSeconds, TimeUnit.SECONDS);
    }
}
