// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid.adto;

/**
 * The server's verdict on a scan, or what became of the device it named.
 */
public enum RfidState {
    SUCCESS,
    FAIL,
    REMOVED,
    RETURNED
}
