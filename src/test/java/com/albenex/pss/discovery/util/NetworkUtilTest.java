/*
 * Checks the systemd-networkd text NetworkUtil generates for eth0 under DHCP, in both current and
 * old syntax, and for a static address.
 */
package com.albenex.pss.discovery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

class NetworkUtilTest {

    private final Gson gson = new Gson();

    @Test
    void dhcpInCurrentAndOldSyntax() throws Exception {
        assertEquals("[Match]\nName=eth0\n\n[Network]\nDHCP=ipv4\n", NetworkUtil.generateSystemdNetworkdConfig(null, null, false));
        DnsOptions dns = gson.fromJson("{\"primaryDns\":\"10.0.0.53\"}", DnsOptions.class);
        // With the old-syntax flag set, DHCP=ipv4 becomes DHCP=v4, and a given DNS server adds
        // UseDNS=false so DHCP does not supply its own.
        assertEquals("[Match]\nName=eth0\n\n[Network]\nDHCP=v4\nDNS=10.0.0.53\n\n[DHCP]\nUseDNS=false\n",
                NetworkUtil.generateSystemdNetworkdConfig(null, dns, true));
    }

    @Test
    void staticAddressWithPrefixGatewayAndDns() throws Exception {
        StaticNetworkOptions options = gson.fromJson("{\"ip\":\"192.168.4.20\",\"netmask\":\"255.255.252.0\","
                + "\"gateway\":\"192.168.4.1\",\"primaryDns\":\"192.168.4.2\",\"secondaryDns\":\"8.8.8.8\"}", StaticNetworkOptions.class);
        assertEquals("[Match]\nName=eth0\n\n[Network]\nAddress=192.168.4.20/22\nGateway=192.168.4.1\nDNS=192.168.4.2\nDNS=8.8.8.8\n",
                NetworkUtil.generateSystemdNetworkdConfig(options, null, false));
    }
}
