package com.albenex.pss.discovery.util;

import com.albenex.pss.dock.platform.discovery.util.StringUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {

    private static final String NETWORK_INTERFACE = "eth0";

    private NetworkUtil() {
    }

    /**
     * False when the interface is missing or has no IPv4 address.
     */
    public static boolean hasIpv4Address(String interfaceName) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(interfaceName);
            return ni != null && Collections.list(ni.getInetAddresses()).stream().anyMatch(a -> a instanceof Inet4Address);
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * The systemd-networkd .network file for eth0. Without static options the address comes
     * from DHCP ("DHCP=ipv4", or "DHCP=v4" in the old syntax) and the DNS options, when given,
     * replace the servers DHCP offers. With static options the netmask becomes a prefix length,
     * e.g. 192.168.1.10 and 255.255.255.0 give "Address=192.168.1.10/24".
     */
    public static String generateSystemdNetworkdConfig(StaticNetworkOptions staticOptions, DnsOptions dnsOptions, boolean useOldSyntax) throws IOException {
        StringBuilder cfg = new StringBuilder("[Match]\nName=" + NETWORK_INTERFACE + "\n\n[Network]\n");
        if (staticOptions == null) {
            cfg.append(useOldSyntax ? "DHCP=v4\n" : "DHCP=ipv4\n");
            if (dnsOptions != null && (!StringUtil.isEmpty(dnsOptions.getPrimaryDns()) || !StringUtil.isEmpty(dnsOptions.getSecondaryDns()))) {
                appendDns(cfg, dnsOptions.getPrimaryDns());
                appendDns(cfg, dnsOptions.getSecondaryDns());
                cfg.append(useOldSyntax ? "\n[DHCP]\n" : "\n[DHCPv4]\n").append("UseDNS=false\n");
            }
        } else {
            cfg.append("Address=").append(staticOptions.getIp()).append('/').append(prefixLength(staticOptions.getNetmask())).append('\n');
            if (!StringUtil.isEmpty(staticOptions.getGateway())) {
                cfg.append("Gateway=").append(staticOptions.getGateway()).append('\n');
            }
            appendDns(cfg, staticOptions.getPrimaryDns());
            appendDns(cfg, staticOptions.getSecondaryDns());
        }
        return cfg.toString();
    }

    private static void appendDns(StringBuilder cfg, String server) {
        if (!StringUtil.isEmpty(server)) {
            cfg.append("DNS=").append(server).append('\n');
        }
    }

    private static int prefixLength(String netmask) throws IOException {
        int bits = 0;
        for (byte b : InetAddress.getByName(netmask).getAddress()) {
            bits += Integer.bitCount(b & 0xff);
        }
        return bits;
    }
}
