package com.albenex.pss.discovery.ssh.json;

/**
 * A docked device's battery: charge level in percent and whether it is charging.
 */
public class BatteryStatus {

    public int level;

    public boolean charging;

}
