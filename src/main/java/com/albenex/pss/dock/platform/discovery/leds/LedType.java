package com.albenex.pss.dock.platform.discovery.leds;

/**
 * The dock's three status LEDs.
 */
public enum LedType {
    power,
    system,
    comms
}
