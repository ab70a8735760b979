// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid.twn4;

/**
 * Requests of the TWN4 reader app; each goes to the reader as its name on a line of its own.
 */
public class TWN4Util {

    public enum Request {
        LEDS_OFF,
        LEDS_BLINK,
        LEDS_READY,
        LEDS_SUCCESS,
        LEDS_FAIL,
        BEEP_SUCCESS,
        BEEP_FAIL,
        BEEP_SHORT,
        /** Look for one tag; the reader stops looking at its next request. */
        SEARCH
    }
}
