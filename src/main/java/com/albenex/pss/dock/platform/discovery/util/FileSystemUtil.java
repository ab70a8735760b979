package com.albenex.pss.dock.platform.discovery.util;

import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;

import java.nio.file.Path;

/**
 * The dock's files, made through the installed platform provider by init(). Identity files are
 * under /etc/pss, persistent state under /data/pss, run-time files under /run/pss-discovery.
 */
public class FileSystemUtil {
    public static Path PSS_DID_FILE;
    public static Path PSS_ARCH_FILE;
    public static Path PSS_CPU_FILE;
    public static Path PSS_HARDWARE_FILE;
    public static Path PSS_CONFIG_FILE;
    public static Path LEGACY_PSS_CONFIG_FILE;
    public static Path PSS_BAS_CONFIG_FILE;
    public static Path PSS_BAS_BOOTSTRAP_FILE;
    public static Path DC_SETTINGS_FILE;
    public static Path RFID_CONFIG_FILE;
    public static Path CLIENT_CERTIFICATE_P12_FILE;
    public static Path RESTARTS_FILE;
    public static Path RTA_NOSPACE_RESTARTS_FILE;
    public static Path WRITE_TEST_FILE;
    public static Path USERS_RFID_INDEX_FILE;
    public static Path FIRMWARE_DIR;
    public static Path FIRMWARE_FILE;
    public static Path SERVER_ENDPOINT_FILE;
    public static Path HTTP_SERVER_READY_FILE;
    public static Path APACHE_CFG_FILE;
    public static Path APACHE_CFG_TEMPLATE;
    public static Path SYSTEMD_NETWORKD_CFG_DIR;
    public static Path SYSTEMD_NETWORKD_CFG_FILE;
    public static Path WPA_SUPPLICANT_CFG_FILE;

    /**
     * Called by PlatformUtil.init once the provider is installed.
     */
    public static void init() {
        PSS_DID_FILE = PlatformUtil.getPath("/etc/pss/did");
        PSS_ARCH_FILE = PlatformUtil.getPath("/etc/pss/arch");
        PSS_CPU_FILE = PlatformUtil.getPath("/etc/pss/cpu");
        PSS_HARDWARE_FILE = PlatformUtil.getPath("/etc/pss/hardware");
        PSS_CONFIG_FILE = PlatformUtil.getPath("/data/pss/config");
        LEGACY_PSS_CONFIG_FILE = PlatformUtil.getPath("/data/pss/config.json");
        PSS_BAS_CONFIG_FILE = PlatformUtil.getPath("/data/pss/bas-config");
        PSS_BAS_BOOTSTRAP_FILE = PlatformUtil.getPath("/data/pss/bas-bootstrap");
        DC_SETTINGS_FILE = PlatformUtil.getPath("/data/pss/dc-settings");
        RFID_CONFIG_FILE = PlatformUtil.getPath("/data/pss/rfid-config");
        CLIENT_CERTIFICATE_P12_FILE = PlatformUtil.getPath("/data/pss/client-certificate.p12");
        RESTARTS_FILE = PlatformUtil.getPath("/data/pss/restarts");
        RTA_NOSPACE_RESTARTS_FILE = PlatformUtil.getPath("/data/pss/rta-nospace-restarts");
        WRITE_TEST_FILE = PlatformUtil.getPath("/data/pss/write-test");
        USERS_RFID_INDEX_FILE = PlatformUtil.getPath("/data/pss/users-rfid.idx");
        FIRMWARE_DIR = PlatformUtil.getPath("/data/firmware");
        FIRMWARE_FILE = FIRMWARE_DIR.resolve("pss-dock.img");
        SERVER_ENDPOINT_FILE = PlatformUtil.getPath("/run/pss-discovery/server-endpoint");
        HTTP_SERVER_READY_FILE = PlatformUtil.getPath("/run/pss-discovery/http-server-ready");
        APACHE_CFG_FILE = PlatformUtil.getPath("/etc/apache2/conf.d/pss-devagent-proxy.conf");
        APACHE_CFG_TEMPLATE = PlatformUtil.getPath("/usr/share/pss-discovery/pss-devagent-proxy.conf.in");
        SYSTEMD_NETWORKD_CFG_DIR = PlatformUtil.getPath("/etc/systemd/network");
        SYSTEMD_NETWORKD_CFG_FILE = SYSTEMD_NETWORKD_CFG_DIR.resolve("10-eth0.network");
        WPA_SUPPLICANT_CFG_FILE = PlatformUtil.getPath("/etc/wpa_supplicant/wpa_supplicant-wired-eth0.conf");
    }
}
