package com.albenex.pss.discovery;

import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.external_agent.DockVmelConfiguration;
import com.albenex.pss.discovery.util.StaticNetworkOptions;
import com.albenex.pss.dock.platform.discovery.util.StringUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Decides whether a configuration can be used. Each rejection is logged with its reason.
 */
public class ConfigurationValidator {

    private static final Log LOG = Log.makeLog();

    /**
     * A VMEX configuration needs the server host and the agent's key and secret; a VMEL one the
     * VMEL host. A static network needs an address and a netmask.
     */
    public static boolean isValid(DockControllerConfiguration configuration) {
        if (configuration == null) {
            LOG.warn("Configuration missing");
            return false;
        }
        if (configuration.isAgentConfigurationSetForVmex()) {
            AgentConfiguration agent = configuration.getAgentConfiguration();
            if (StringUtil.isEmpty(agent.getApiHost()) || StringUtil.isEmpty(agent.getApiKey())
                    || StringUtil.isEmpty(agent.getApiSecret())) {
                LOG.warn("Agent configuration needs host, key and secret");
                return false;
            }
        } else {
            DockVmelConfiguration vmel = configuration.getDockVmelConfiguration();
            if (vmel == null || StringUtil.isEmpty(vmel.getApiHost())) {
                LOG.warn("Configuration has neither an enabled agent nor a VMEL host");
                return false;
            }
        }
        if (DockControllerConfiguration.STATIC_NETWORK.equals(configuration.getNetworkType())) {
            StaticNetworkOptions network = configuration.getStaticNetworkOptions();
            if (network == null || StringUtil.isEmpty(network.getIp()) || StringUtil.isEmpty(network.getNetmask())) {
                LOG.warn("Static network configuration needs an address and a netmask");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks an RTA configuration of the given type ("bootstrap" or "api"). It needs a key and a
     * secret, and a bootstrap one must not have expired. Its RTA version must be at least the
     * oldest this firmware loads, and this firmware must be at least its minimum DC version;
     * outside those limits basState (when given) is set to Incompatible.
     */
    public static boolean isValid(AtomicReference<DockControllerBasState> basState,
            DockControllerBasConfiguration configuration, String type) {
        if (configuration == null) {
            return false;
        }
        if (StringUtil.isEmpty(configuration.getApiKey()) || StringUtil.isEmpty(configuration.getApiSecret())) {
            LOG.warn("RTA %s configuration needs key and secret", type);
            return false;
        }
        if (DockControllerBasConfiguration.BOOTSTRAP.equals(type) && configuration.getExpires() != null
                && !configuration.getExpires().isAfter(Instant.now())) {
            LOG.warn("RTA %s configuration expired at %s", type, configuration.getExpires());
            return false;
        }
        VersionNumber rtaVersion = VersionNumber.parse(configuration.getRtaVersion());
        VersionNumber minDcVersion = VersionNumber.parse(configuration.getMinSupportedDCVersion());
        if (!rtaVersion.isGreaterThanOrEqualTo(Version.getMinRtaVersion())
                || !Version.getRtaDcFirmareVersion().isGreaterThanOrEqualTo(minDcVersion)) {
            LOG.warn("RTA %s configuration incompatible: RTA %s (need %s), DC %s (need %s)", type, rtaVersion,
                    Version.getMinRtaVersion(), Version.getRtaDcFirmareVersion(), minDcVersion);
            if (basState != null) {
                basState.set(DockControllerBasState.Incompatible);
            }
            return false;
        }
        return true;
    }

}
