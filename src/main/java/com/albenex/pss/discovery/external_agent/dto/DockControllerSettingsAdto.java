/*
 * Holds settings the server can change. defaultSettings builds a new, fully filled instance on
 * each call, so a caller may change its fields without affecting any other caller.
 */
package com.albenex.pss.discovery.external_agent.dto;

/**
 * Settings the server may change at run time. Timeouts are in minutes.
 */
public class DockControllerSettingsAdto {

    public AcsConnectorPolicy acsConnectorPolicy;

    public int switchToBasModeTimeout;

    public int switchToVmModeTimeout;

    public int basDownloadChunkDelayMs;

    public int basMaxDownloadChunkSize;

    public static DockControllerSettingsAdto defaultSettings() {
        DockControllerSettingsAdto settings = new DockControllerSettingsAdto();
        settings.acsConnectorPolicy = AcsConnectorPolicy.HTTP_ONLY;
        settings.switchToBasModeTimeout = 4;
        settings.switchToVmModeTimeout = 5;
        settings.basDownloadChunkDelayMs = 100;
        // 1024 * 1024 = 1,048,576, the default largest chunk size.
        settings.basMaxDownloadChunkSize = 1024 * 1024;
        return settings;
    }

}
