// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid.device;

/**
 * Where a scan came from; whoever rules on the scan reports the verdict here.
 */
public interface TouchAssignInitiator {

    void notifySucceeded();

    void notifyFailed();
}
