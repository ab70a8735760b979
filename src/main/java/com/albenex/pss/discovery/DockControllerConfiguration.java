package com.albenex.pss.discovery;

import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.DeviceVmelConfiguration;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.external_agent.DockVmelConfiguration;
import com.albenex.pss.discovery.external_agent.dto.NetworkAuth;
import com.albenex.pss.discovery.external_agent.dto.SecurityOptions;
import com.albenex.pss.discovery.util.DnsOptions;
import com.albenex.pss.discovery.util.StaticNetworkOptions;

/**
 * The dock's configuration. With an enabled agentConfiguration the dock talks to a management
 * server (VMEX); otherwise it runs against dockVmelConfiguration (VMEL). networkType "STATIC"
 * selects staticNetworkOptions, anything else DHCP. basBootstrapConfiguration arrives with a new
 * configuration and is stored apart from it.
 */
public class DockControllerConfiguration {

    public static final String STATIC_NETWORK = "STATIC";

    public AgentConfiguration agentConfiguration;

    public DockVmelConfiguration dockVmelConfiguration;

    public DeviceVmelConfiguration deviceVmelConfiguration;

    public SecurityOptions security;

    public StaticNetworkOptions staticNetworkOptions;

    public DnsOptions dnsOptions;

    public NetworkAuth networkAuth;

    public DockControllerBasConfiguration basBootstrapConfiguration;

    public String shortId;

    public String networkType;

    public DockControllerConfiguration() {

    }

    /**
     * A deep copy: every nested object is copied, so changing the copy leaves the original as it
     * was.
     */
    public DockControllerConfiguration(DockControllerConfiguration other) {
        this.agentConfiguration = other.agentConfiguration == null ? null : new AgentConfiguration(other.agentConfiguration);
        this.dockVmelConfiguration = other.dockVmelConfiguration == null ? null : new DockVmelConfiguration(other.dockVmelConfiguration);
        this.deviceVmelConfiguration = other.deviceVmelConfiguration == null ? null : new DeviceVmelConfiguration(other.deviceVmelConfiguration);
        this.security = other.security == null ? null : new SecurityOptions(other.security);
        this.staticNetworkOptions = other.staticNetworkOptions == null ? null : new StaticNetworkOptions(other.staticNetworkOptions);
        this.dnsOptions = other.dnsOptions == null ? null : new DnsOptions(other.dnsOptions);
        this.networkAuth = other.networkAuth == null ? null : new NetworkAuth(other.networkAuth);
        this.basBootstrapConfiguration = other.basBootstrapConfiguration == null ? null : new DockControllerBasConfiguration(other.basBootstrapConfiguration);
        this.shortId = other.shortId;
        this.networkType = other.networkType;
    }

    public AgentConfiguration getAgentConfiguration() {
        return agentConfiguration;
    }

    public DockVmelConfiguration getDockVmelConfiguration() {
        return dockVmelConfiguration;
    }

    public DeviceVmelConfiguration getDeviceVmelConfiguration() {
        return deviceVmelConfiguration;
    }

    public SecurityOptions getSecurity() {
        return security;
    }

    /**
     * Null unless the network type is static, so DHCP is configured whatever options are held.
     */
    public StaticNetworkOptions getStaticNetworkOptions() {
        return STATIC_NETWORK.equals(networkType) ? staticNetworkOptions : null;
    }

    public DnsOptions getDnsOptions() {
        return dnsOptions;
    }

    public NetworkAuth getNetworkAuth() {
        return networkAuth;
    }

    public DockControllerBasConfiguration getBasBootstrapConfiguration() {
        return basBootstrapConfiguration;
    }

    public void clearBasBootstrapConfiguration() {
        basBootstrapConfiguration = null;
    }

    public String getShortId() {
        return shortId;
    }

    public String getNetworkType() {
        return networkType;
    }

    /**
     * True when an agent configuration is present and enabled.
     */
    public boolean isAgentConfigurationSetForVmex() {
        return agentConfiguration != null && Boolean.TRUE.equals(agentConfiguration.getEnabled());
    }

    public String getPemEncodedVmaCa() {
        return security == null ? null : security.pemEncodedVmaCa;
    }

    public void setPemEncodedVmaCa(String pemEncodedVmaCa) {
        if (security == null) {
            security = new SecurityOptions();
        }
        security.pemEncodedVmaCa = pemEncodedVmaCa;
    }

    /**
     * Fills what a new configuration from the server leaves out: the agent credentials and the
     * basestation key (see AgentConfiguration.mergeWithExistingConfig), and the enrolled VMA root
     * CA, which only VMA_ENROLL changes.
     */
    public void mergeWithExistingConfig(DockControllerConfiguration existing) {
        if (agentConfiguration != null && existing.agentConfiguration != null) {
            agentConfiguration.mergeWithExistingConfig(existing.agentConfiguration);
        }
        if (getPemEncodedVmaCa() == null && existing.getPemEncodedVmaCa() != null) {
            setPemEncodedVmaCa(existing.getPemEncodedVmaCa());
        }
    }

}
