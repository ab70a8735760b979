package com.albenex.pss.discovery.discovery;

/**
 * A requester of device discovery on the local network.
 */
public interface Discovery {
}
