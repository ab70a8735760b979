package com.albenex.pss.discovery.bas;

/**
 * Told when the RTA agent logic takes over from the server and when it hands back.
 */
public interface BasStatusListener {
    void basActivated();

    void basDeactivated();
}
