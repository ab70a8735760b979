package com.albenex.pss.discovery.util;

/**
 * DNS servers to use when the address comes from DHCP.
 */
public class DnsOptions {
    private String primaryDns;
    private String secondaryDns;

    public DnsOptions() {
    }

    public DnsOptions(DnsOptions other) {
        this.primaryDns = other.primaryDns;
        this.secondaryDns = other.secondaryDns;
    }

    public String getPrimaryDns() {
        return this.primaryDns;
    }

    public String getSecondaryDns() {
        return this.secondaryDns;
    }
}
