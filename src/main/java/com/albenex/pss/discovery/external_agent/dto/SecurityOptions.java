/*
 * Holds enableSSH and allowDeviceForwarding, both nullable Booleans, plus a pemEncodedVmaCa
 * string; the second constructor copies all three fields from another instance.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class SecurityOptions {

    public Boolean enableSSH;

    public Boolean allowDeviceForwarding;

    public String pemEncodedVmaCa;

    public SecurityOptions() {

    }

    public SecurityOptions(SecurityOptions other) {
        this.enableSSH = other.enableSSH;
        this.allowDeviceForwarding = other.allowDeviceForwarding;
        this.pemEncodedVmaCa = other.pemEncodedVmaCa;
    }

}
