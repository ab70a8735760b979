// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid;

/**
 * One event for a reader's state machine: its type and an optional value (the reader's reply, or
 * a delay in milliseconds).
 */
public record RfidEvent(EventType type, Object value) {

    public enum EventType {
        READER_EVENT_STATE_READY,
        READER_EVENT_INPUT_RECEIVED,
        CONTROLLER_EVENT_READY,
        CONTROLLER_EVENT_SUCCESS,
        CONTROLLER_EVENT_FAIL,
        CONTROLLER_EVENT_BEEP,
        ENABLE,
        DISABLE,
        SHUTDOWN
    }
}
