package com.albenex.pss.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The build's identity, read once from version.properties shipped beside this class. Empty
 * values read as null.
 */
public class Version {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            PROPERTIES.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String get(String key) {
        String value = PROPERTIES.getProperty(key, "").trim();
        return value.isEmpty() ? null : value;
    }

    public static String getVersion() {
        return get("version");
    }

    public static String getImgUuid() {
        return get("imgUuid");
    }

    public static List<String> getUpgradeExtraHwRevs() {
        String revs = get("upgradeExtraHwRevs");
        return revs == null ? null : Arrays.stream(revs.split(",")).map(String::trim).toList();
    }

    /**
     * This firmware's version as the RTA sees it, checked against a configuration's
     * minSupportedDCVersion.
     */
    public static VersionNumber getRtaDcFirmareVersion() {
        return VersionNumber.parse(getVersion());
    }

    /**
     * The oldest RTA version this firmware can load.
     */
    public static VersionNumber getMinRtaVersion() {
        return VersionNumber.parse(get("minRtaVersion"));
    }

    public static VersionNumber getRtaApiVersion() {
        return VersionNumber.parse(get("rtaApiVersion"));
    }

}
