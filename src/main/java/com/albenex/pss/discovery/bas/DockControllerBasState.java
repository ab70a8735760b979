package com.albenex.pss.discovery.bas;

/**
 * States passed to BasLogic.updateState and read back through getState.
 */
public enum  DockControllerBasState {
    Unknown,
    Disabled,
    NotConfigured, // Enabled for this DC but no keys set
    Configured,
    Loading, // Keys or jar file is being loaded
    AvailableInactive, // Keys and jar file is loaded, not yet activated
    Active,
    Incompatible, // Container version can't load new jar, a reboot of the dc is required
    AuthFailed,
    NoSpace, // Not enough space for the new keys to download. We will reboot to try to get space back.
}
