package com.albenex.pss.dock.platform.discovery.leds;

import com.albenex.pss.dock.platform.discovery.leds.StatusLeds.AbstractLed;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds.Mode;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the dock's state on its LEDs:
 * <ul>
 * <li>power: on; fast blink while rebooting or restarting.</li>
 * <li>system: fast blink while logs are written to a USB stick, else on when configured, slow
 * blink when unconfigured, off before either is known.</li>
 * <li>comms: on when connected to the server, fast blink while the offline fallback (RTA) runs,
 * slow blink with only an IPv4 address, else off.</li>
 * </ul>
 * After shutDown the LEDs keep what they show (e.g. rebooting) and take no further changes.
 */
public class LedController {
    private final Map<LedType, AbstractLed> leds = new EnumMap<>(LedType.class);
    private boolean unconfigured;
    private boolean configured;
    private boolean ipv4;
    private boolean connected;
    private boolean rta;
    private boolean dumpingLogs;
    private boolean rebooting;
    private boolean restarting;
    private boolean shutDown;

    public LedController(AbstractLed[] leds) {
        for (AbstractLed led : leds) {
            this.leds.put(led.type, led);
        }
        update();
    }

    public synchronized void setUnconfigured(boolean unconfigured) {
        this.unconfigured = unconfigured;
        update();
    }

    public synchronized void setConfigured(boolean configured) {
        this.configured = configured;
        update();
    }

    public synchronized void setIpv4(boolean ipv4) {
        this.ipv4 = ipv4;
        update();
    }

    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
        update();
    }

    public synchronized void setRta(boolean rta) {
        this.rta = rta;
        update();
    }

    public synchronized void setDumpingLogs(boolean dumpingLogs) {
        this.dumpingLogs = dumpingLogs;
        update();
    }

    /**
     * The USB stick is gone, so no logs are being written to it.
     */
    public synchronized void USBUnplugged() {
        setDumpingLogs(false);
    }

    public synchronized void setRebooting(boolean rebooting) {
        this.rebooting = rebooting;
        update();
    }

    public synchronized void setRestarting(boolean restarting) {
        this.restarting = restarting;
        update();
    }

    public synchronized void shutDown() {
        shutDown = true;
    }

    private void update() {
        if (shutDown) {
            return;
        }
        set(LedType.power, rebooting || restarting ? Mode.blinkFast : Mode.on);
        set(LedType.system, dumpingLogs ? Mode.blinkFast
                : configured ? Mode.on
                : unconfigured ? Mode.blinkSlow
                : Mode.off);
        set(LedType.comms, connected ? Mode.on
                : rta ? Mode.blinkFast
                : ipv4 ? Mode.blinkSlow
                : Mode.off);
    }

    private void set(LedType type, Mode mode) {
        AbstractLed led = leds.get(type);
        if (led != null) {
            led.set(mode);
        }
    }
}
