// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid.adto;

import com.albenex.pss.manager.rfid.RfidMaskUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader settings sent by the server. The defaults read every tag type's UID in mode0.
 */
public class RfidReaderConfigAdto {

    /**
     * A tag type the reader reports: its band and its bit in that band's mask.
     */
    public static class RfidTagTypeMapping {
        public boolean highFrequency;
        public int tagType;
    }

    /** Value of an {@link com.albenex.pss.manager.rfid.RfidMode}. */
    public int mode;

    /** Sector key, 12 hex digits, for modes that need one. */
    public String key;

    public String lowFrequencyMask = RfidMaskUtil.ALL_TYPES;

    public String highFrequencyMask = RfidMaskUtil.ALL_TYPES;

    /** How much of each tag's data the reader reports for diagnosis (0: none). */
    public int dumpLevel = 1;

    /** When set, mode and key are unused and non-empty mappings decide the masks. */
    public boolean ignoreLegacyModeSettings;

    public List<RfidTagTypeMapping> rfidTagTypeMappings = new ArrayList<>();
}
