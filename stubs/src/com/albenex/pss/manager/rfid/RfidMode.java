// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid;

/**
 * Legacy read mode: mode0 reports the tag's UID, mode1 reads the id from a Mifare sector and needs
 * the sector key (6 bytes, 12 hex digits).
 */
public enum RfidMode {
    mode0(0, false),
    mode1(1, true);

    private final int value;
    private final boolean keyRequired;

    RfidMode(int value, boolean keyRequired) {
        this.value = value;
        this.keyRequired = keyRequired;
    }

    public boolean isKeyRequired() {
        return keyRequired;
    }

    /**
     * The mode with this value, or null when there is none.
     */
    public static RfidMode forValue(int value) {
        for (RfidMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
