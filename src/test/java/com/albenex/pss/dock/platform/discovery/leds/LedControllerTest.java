/*
 * Drives LedController through RecordingLed subclasses that log every applied mode. The checks are
 * that the comms LED shows the best link state without re-applying an unchanged mode, and that a
 * reboot display survives shutDown. JUnit builds a new instance per test, so each test starts with
 * fresh LEDs.
 */
package com.albenex.pss.dock.platform.discovery.leds;

import com.albenex.pss.dock.platform.discovery.leds.StatusLeds.Mode;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LedControllerTest {

    private static class RecordingLed extends StatusLeds.AbstractLed {
        final List<Mode> modes = new ArrayList<>();

        RecordingLed(LedType type) {
            super(type);
        }

        @Override
        protected void apply(Mode mode) {
            modes.add(mode);
        }

        Mode last() {
            return modes.get(modes.size() - 1);
        }
    }

    private final RecordingLed power = new RecordingLed(LedType.power);
    private final RecordingLed system = new RecordingLed(LedType.system);
    private final RecordingLed comms = new RecordingLed(LedType.comms);
    private final LedController leds = new LedController(new StatusLeds.AbstractLed[] { power, system, comms });

    @Test
    void commsShowsTheBestLinkAndRepeatedPollsChangeNothing() {
        leds.setIpv4(true);
        leds.setIpv4(true);
        // Only the initial off and one blinkSlow are recorded; the second identical setIpv4
        // applies nothing.
        assertEquals(List.of(Mode.off, Mode.blinkSlow), comms.modes);
        // Each better link replaces the last: IPv4 blinks slow, RTA blinks fast, and connected
        // shows steady on.
        leds.setRta(true);
        assertEquals(Mode.blinkFast, comms.last());
        leds.setConnected(true);
        assertEquals(Mode.on, comms.last());
    }

    @Test
    void rebootingStaysShownAfterShutDown() {
        leds.setConnected(true);
        leds.setRebooting(true);
        leds.shutDown();
        // After shutDown this change is not shown: comms stays on and power keeps the fast blink
        // of rebooting.
        leds.setConnected(false);
        assertEquals(Mode.blinkFast, power.last());
        assertEquals(Mode.on, comms.last());
    }
}
