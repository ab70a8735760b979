/*
 * Holds the settings of a static network configuration as plain strings: address, netmask, gateway
 * and two DNS servers. There are only getters, so a filled instance can come only from copying
 * another one; the no-argument constructor leaves all five fields null. The copy constructor
 * copies references, which is enough for immutable strings, and it fails on a null argument.
 */
package com.albenex.pss.discovery.util;

public class StaticNetworkOptions {
    private String ip;
    private String netmask;
    private String gateway;
    private String primaryDns;
    private String secondaryDns;

    public StaticNetworkOptions() {
    }

    public StaticNetworkOptions(StaticNetworkOptions other) {
        this.ip = other.ip;
        this.netmask = other.netmask;
        this.gateway = other.gateway;
        this.primaryDns = other.primaryDns;
        this.secondaryDns = other.secondaryDns;
    }

    public String getIp() {
        return this.ip;
    }

    public String getNetmask() {
        return this.netmask;
    }

    public String getGateway() {
        return this.gateway;
    }

    public String getPrimaryDns() {
        return this.primaryDns;
    }

    public String getSecondaryDns() {
        return this.secondaryDns;
    }
}
