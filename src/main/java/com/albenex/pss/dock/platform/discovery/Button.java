/*
 * The buttons a controller reports; UNKNOWN covers any code with no mapping.
 */
package com.albenex.pss.dock.platform.discovery;

public enum Button {
    FUNCTION,
    RESET,
    UNKNOWN
}
