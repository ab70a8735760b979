package com.albenex.pss.discovery.network;

/**
 * Firewall rules (nftables chains input_allow_pss and output_allow_pss) and the bandwidth limit.
 * Rules are appended, so a block must come before the allow it narrows.
 */
public class NetworkManager {

    /**
     * Accepts new traffic to port; a null ifname means any interface.
     */
    public static IcbFirewallPortController allowInputNftFirewall(int port, String desc, String protocol, String ifname) {
        return addRule(port, desc, true, protocol, ifname, true);
    }

    /**
     * Hands traffic to port back to the calling chain, so a later allow does not accept it.
     */
    public static IcbFirewallPortController blockInputNftFirewall(int port, String desc, String protocol, String ifname) {
        return addRule(port, desc, true, protocol, ifname, false);
    }

    public static IcbFirewallPortController allowOutputNftFirewall(int port, String desc, String protocol, String ifname) {
        return addRule(port, desc, false, protocol, ifname, true);
    }

    public static IcbFirewallPortController blockOutputNftFirewall(int port, String desc, String protocol, String ifname) {
        return addRule(port, desc, false, protocol, ifname, false);
    }

    public static void deleteInputNftFirewallRules() {
        IcbFirewallPortController.resetRules(true);
    }

    public static void deleteOutputNftFirewallRules() {
        IcbFirewallPortController.resetRules(false);
    }

    public static void limitBandwidth(long kbits) {
        TrafficControl.limit(kbits);
    }

    /**
     * Removes any bandwidth limit.
     */
    public static void reset() {
        TrafficControl.reset();
    }

    private static IcbFirewallPortController addRule(int port, String desc, boolean input, String protocol, String ifname, boolean accept) {
        IcbFirewallPortController controller = IcbFirewallPortController.get(port, desc, input, protocol, ifname, accept);
        controller.createRule();
        return controller;
    }
}
