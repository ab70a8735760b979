/*
 * Adds nftables rules that let one port through a per-direction allow chain by running the nft
 * command. Each instance holds its chain, an optional interface match, its protocol and its
 * verdict. createRule runs "nft add rule inet filter" with these values. On success it records the
 * instance in a static map keyed by port and logs the ports now open. resetRules flushes one chain
 * and drops that direction's entries from the map. Every access to the map holds the map's lock.
 */
package com.albenex.pss.discovery.network;

import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.discovery.util.ProcessCommand;
import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class IcbFirewallPortController {
    private static final Log LOG = Log.makeLog();

    /**
     * Ports opened so far, listed in first-opened order; opening a port again replaces its entry
     * but keeps its place.
     */
    private static final Map<Integer,IcbFirewallPortController> openPorts = new LinkedHashMap<>();

    private boolean open;
    private int port;
    private String chain;
    private String desc;
    private String ifname;
    private String protocol;
    private String verdict;

    public static IcbFirewallPortController get(int port, String desc, boolean input, String protocol, String ifname, boolean accept) {
        return new IcbFirewallPortController(port, desc, input, protocol, ifname, accept);
    }

    private IcbFirewallPortController(int port, String desc, boolean input, String protocol, String ifname, boolean accept) {
        this.port = port;
        this.chain = input ? "input_allow_pss" : "output_allow_pss";
        this.desc = desc;
        // Becomes an "iifname" or "oifname" match for the chosen direction; with no interface it
        // stays null.
        this.ifname = ifname != null ? (input ? "iifname " : "oifname ") + ifname : null;
        this.protocol = protocol;
        // "return" hands the packet back to the calling chain instead of accepting it.
        this.verdict = accept ? "accept" : "return";
    }

    @Override
    public String toString() {
        return desc + " (" + port + ")";
    }

    public void createRule() {
        synchronized (openPorts) {
            if (protocol.equals("tcp") || protocol.equals("udp")) {
                try {
                    LOG.info("Opening %s for %s", port, desc);
                    // The field itself is rewritten, so a tcp rule matches only new connections,
                    // as tracked by conntrack.
                    protocol = protocol.equals("udp") ? "udp" : "ct state new tcp";
                    // A non-zero exit from nft is raised as an IOException and caught below, so
                    // neither the open flag nor the map changes.
                    if (PlatformUtil.execForeground(ProcessCommand.withArgs("nft", "add", "rule", "inet", "filter", chain, ifname, protocol, "dport", "" + port, verdict)) != 0) {
                        throw new IOException("nft add rule failed");
                    }
                    LOG.info("Opened %s for %s", port, desc);
                    open = true;
                    openPorts.put(port, this);
                    updateStatus();
                } catch (InterruptedException | IOException e) {
                    LOG.error(e, "Error opening firewall port %s using protocol %s", port, protocol);
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again for callers.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            } else {
                LOG.error("Not opening port %s for %s: no valid protocol given", port, desc);
            }
        }
    }

    /**
     * Flushes the whole chain for one direction and forgets the ports opened in it; each
     * instance's open flag is left as it is.
     */
    public static void resetRules(boolean input) {
        String direction = input ? "input" : "output";
        try {
            PlatformUtil.execForeground(ProcessCommand.withArgs("nft", "flush", "chain", "inet", "filter", direction + "_allow_pss"));
            synchronized (openPorts) {
                // The chain name is rebuilt from the same strings the constructor uses, so the
                // match picks out exactly this direction's controllers.
                openPorts.values().removeIf(controller -> controller.chain.equals(direction + "_allow_pss"));
            }
        } catch (InterruptedException | IOException e) {
            LOG.error(e, "Error flushing the firewall chain %s_allow_pss", direction);
        }
    }

    /**
     * Reads the shared map without locking; its only caller, createRule, already holds the lock.
     */
    private static void updateStatus() {
        if (openPorts.isEmpty()) {
            LOG.info("Firewall: closed");
        } else {
            LOG.info("Firewall: open ports: " + StringUtil.cList(openPorts.values()));
        }
    }
}
