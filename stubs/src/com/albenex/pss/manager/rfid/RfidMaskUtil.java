// Stands in for the maker's RFID library (com.albenex.pss.manager.rfid), which no registry serves.
package com.albenex.pss.manager.rfid;

import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto.RfidTagTypeMapping;

import java.util.List;

/**
 * Tag type masks: one per frequency band, 8 hex digits, bit n set when tag type n of that band is
 * read.
 */
public class RfidMaskUtil {

    public static final String ALL_TYPES = "FFFFFFFF";

    public record FrequencyMasks(String low, String high) {
    }

    /**
     * Masks holding exactly the tag types named in the mappings.
     */
    public static FrequencyMasks deriveFromTypeConfig(List<RfidTagTypeMapping> mappings) {
        int low = 0;
        int high = 0;
        for (RfidTagTypeMapping mapping : mappings) {
            if (mapping.highFrequency) {
                high |= 1 << mapping.tagType;
            } else {
                low |= 1 << mapping.tagType;
            }
        }
        return new FrequencyMasks(format(low), format(high));
    }

    public static boolean isMask(String mask) {
        return mask.matches("[0-9A-Fa-f]{8}");
    }

    public static int parse(String mask) {
        return Integer.parseUnsignedInt(mask, 16);
    }

    public static String format(int mask) {
        return String.format("%08X", mask);
    }
}
