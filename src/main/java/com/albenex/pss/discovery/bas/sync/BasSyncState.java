package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.DataType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where each BAS item stands in the sync. Every item starts UpdateRequired.
 */
public class BasSyncState {

    public enum ConfigurationState {
        UpdateRequired,
        Loading,
        /** Downloaded and checked, waiting in the temp folder to be installed. */
        AvailableInTemp,
        Synchronised,
        /** Not enough temp space to download it. */
        NoSpace,
    }

    private final Map<DataType, ConfigurationState> states = new ConcurrentHashMap<>();

    public BasSyncState() {
        for (DataType type : DataType.values()) {
            states.put(type, ConfigurationState.UpdateRequired);
        }
    }

    public ConfigurationState getStatus(DataType type) {
        return states.get(type);
    }

    public void setStatus(DataType type, ConfigurationState state) {
        states.put(type, state);
    }

    /**
     * True when every item is installed and matches the server.
     */
    public boolean isReady() {
        return states.values().stream().allMatch(s -> s == ConfigurationState.Synchronised);
    }

    public boolean noSpaceForDownload() {
        return states.containsValue(ConfigurationState.NoSpace);
    }
}
