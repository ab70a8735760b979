// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid.device;

import com.albenex.pss.manager.rfid.RfidMaskUtil;
import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.manager.rfid.ScanEvent;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;

/**
 * One attached reader: takes its replies and the controller's verdicts.
 */
public interface RfidReaderController<C extends Controller> {

    /**
     * Tag types the dock's readers can read: bits 0-15 of each band's mask.
     */
    int DC_TAG_TYPES = 0x0000FFFF;

    ScanEvent<RfidReaderController<C>, C> getCurrentEvent();

    void setCurrentEvent(ScanEvent<RfidReaderController<C>, C> event);

    void messageReceived(String message);

    void tagDiscovered(String input);

    void success();

    void failure();

    void awaitTag();

    void shortSuccess();

    void deviceDisconnected();

    void shutdown();

    /**
     * Legacy settings need a known mode and, where the mode needs one, a 12 hex digit key; with
     * them ignored, the mappings must be present. Masks, when given, are 8 hex digits.
     */
    static boolean validateConfig(RfidReaderConfigAdto config) {
        if (config == null
                || (config.lowFrequencyMask != null && !RfidMaskUtil.isMask(config.lowFrequencyMask))
                || (config.highFrequencyMask != null && !RfidMaskUtil.isMask(config.highFrequencyMask))) {
            return false;
        }
        if (config.ignoreLegacyModeSettings) {
            return config.rfidTagTypeMappings != null;
        }
        RfidMode mode = RfidMode.forValue(config.mode);
        return mode != null && (!mode.isKeyRequired() || (config.key != null && config.key.matches("[0-9A-Fa-f]{12}")));
    }

    /**
     * Clears the tag types the dock cannot read; a missing mask means every type.
     */
    static String sanitizeTagTypeMaskForDc(String mask) {
        return RfidMaskUtil.format(RfidMaskUtil.parse(mask == null ? RfidMaskUtil.ALL_TYPES : mask) & DC_TAG_TYPES);
    }
}
