/*
 * Maps a hardware revision string to an AuditDeviceType by testing its prefixes, and converts
 * revision prefixes between the "hipss" and "pss3" spellings. fromHwRev tests the broad family
 * prefix first and then narrower ones, so the order of tests decides the result wherever one
 * prefix contains another. Null input, and input that no test matches, give UNKNOWN.
 */
package com.albenex.pss.discovery.device.img;

public enum AuditDeviceType {
    UNKNOWN,
    OTHER,
    VB_100_200,
    VB_300,
    VT_50,
    VT_100,
    BW500,
    BW510,
    BW520,
    BW5xx,
    BW600,
    BW6xx,
    VB_350,
    SOURCE,
    VB_400,
    VB_400N,
    M500,    // VehicleEdge
    V700,    // WG
    V500,
    V200;

    public static AuditDeviceType fromHwRev(String hwRev)
    {
        final String PSS2_REVD = "pss2_revD";
        if (null != hwRev) {
            // PSS3 hw revisions use the "pss3" notation (see upgradeHwRev).
            if (hwRev.startsWith("pss2")) {
                // Revisions A to D give VB_100_200, and every other "pss2" string, including
                // "pss2t", "pss2u" and "pss2r", gives VB_300.
                if (hwRev.startsWith(PSS2_REVD) || hwRev.startsWith("pss2_revC")
                        || hwRev.startsWith("pss2_revB") || hwRev.startsWith("pss2_revA")) {
                    return VB_100_200;
                } else if (hwRev.startsWith("pss2t") ||
                        hwRev.startsWith("pss2u") ||
                        hwRev.startsWith("pss2r")) {
                    return VB_300;
                } else {
                    return VB_300;
                }
            } else if (hwRev.startsWith("pss3")) {
                // "pss3L_x" does not start with "pss3_", so it reaches the VT_100 test, and any
                // other "pss3" form falls back to VT_50.
                if (hwRev.startsWith("pss3_")) {
                    return VT_50;
                } else if (hwRev.startsWith("pss3L_")) {
                    return VT_100;
                } else {
                    return VT_50;
                }
            } else if (hwRev.startsWith("DB-")) {
                // A "DB-" revision that starts with neither "DB-BW5" nor "DB-BW6" leaves this
                // chain and ends at UNKNOWN, while "DB-BW530" gives BW5xx.
                if (hwRev.startsWith("DB-BW5")) {
                    if (hwRev.startsWith("DB-BW500")) {
                        return BW500;
                    } else if (hwRev.startsWith("DB-BW510")) {
                        return BW510;
                    } else if (hwRev.startsWith("DB-BW520")) {
                        return BW520;
                    } else {
                        return BW5xx;
                    }
                } else if (hwRev.startsWith("DB-BW6")) {
                    if (hwRev.startsWith("DB-BW600")) {
                        return BW600;
                    } else {
                        return BW6xx;
                    }
                }
            } else {
                if (hwRev.startsWith("E060")) {
                    return VB_350;
                } else if (hwRev.startsWith("E061") || hwRev.startsWith("E070")) {
                    // The "n" test looks anywhere in the string, not at one position, so "E070n"
                    // and "E061-n2" both give VB_400N.
                    return hwRev.contains("n") ? VB_400N : VB_400;
                } else if (hwRev.startsWith("E081")) {
                    // PSS4/V500
                    return V500;
                } else if (hwRev.startsWith("E084")) {
                    // PSS4/V200
                    return V200;
                } else if (hwRev.startsWith("WG-FourK360")) {
                    return M500;
                } else if (hwRev.startsWith("WG-VG700")) {
                    return V700;
                }
            }
        }
        return UNKNOWN;
    }

    // Replaces a "hipss" prefix on a hw revision with "pss3". No change is made
    // if the hw revision is not "hipss"-prefixed.
    public static String upgradeHwRev(String hwrev)
    {
        if (hwrev != null && hwrev.startsWith("hipss")) {
            // substring(5) drops exactly the five characters of "hipss", so "hipss_revA" becomes
            // "pss3_revA", which fromHwRev then reads as VT_50.
            hwrev = "pss3" + hwrev.substring(5);
        }
        return hwrev;
    }

    // Reverse of upgradeHwRev: replaces a "pss3" prefix with "hipss"
    private static String downgradeHwRev(String hwrev)
    {
        if (hwrev != null && hwrev.startsWith("pss3")) {
            // substring(4) drops the four characters of "pss3", so "pss3L_x" becomes "hipssL_x",
            // and null or other prefixes pass through unchanged.
            hwrev = "hipss" + hwrev.substring(4);
        }
        return hwrev;
    }

    // We apply the above downgrade to a supported hwrevisions list
    public static String[] downgradeHwRevs(String[] hwrevs)
    {
        // A null array gives null; otherwise a new array of the same length is filled, so the
        // input array is left unchanged and its null elements stay null.
        String[] result = null;
        if(hwrevs != null){
            result = new String[hwrevs.length];
            for(int i = 0; i < result.length; ++i){
                result[i] = downgradeHwRev(hwrevs[i]);
            }
        }

        return result;
    }

    public boolean isVehicle(){ return this == M500; }

    /**
     * True for V700 and, through isVehicle, for M500.
     */
    public boolean isWatchguard() { return this == V700 || this.isVehicle(); }
}
