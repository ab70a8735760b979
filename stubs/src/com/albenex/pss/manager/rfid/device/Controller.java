// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid.device;

/**
 * The party that rules on a reader's scans; here only a type argument of the reader controllers.
 */
public interface Controller {
}
