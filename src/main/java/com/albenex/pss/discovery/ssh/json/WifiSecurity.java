package com.albenex.pss.discovery.ssh.json;

/**
 * Network authentication for the wired port; only wpa2_peap_mschapv2 writes a supplicant config.
 */
public enum WifiSecurity {

    none,
    wpa2_peap_mschapv2

}
