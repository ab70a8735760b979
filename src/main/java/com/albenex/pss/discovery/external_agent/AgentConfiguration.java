/*
 * Holds connection settings for an external API and builds its base URL from them: the scheme
 * comes from apiSsl, the host is used as stored, and a port suffix is dropped when the port equals
 * the default for that scheme. A missing port counts as 80, and a missing or false apiSsl counts
 * as plain http. The copy constructor duplicates the base-station key through KeyAdto's own copy
 * constructor and shares the other values. mergeWithExistingConfig fills in only the credentials
 * and key that are still null, taking them from an older configuration.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.external_agent.dto.KeyAdto;

public class AgentConfiguration {
    public static final String API_REALM = "API Login";

    /**
     * Only this initializer sets enabled to TRUE; the seven-argument constructor does not assign
     * it, so it stays TRUE there as well.
     */
    Boolean enabled = Boolean.TRUE;
    String apiHost;
    Integer apiPort;
    Boolean apiSsl;
    String apiKey;
    String apiSecret;
    KeyAdto basestationKey;
    AgentFeedStrategy apiAgentFeedStrategy;

    public enum AgentFeedStrategy {
        LONG_POLL,
        WEB_SOCKET
    }

    public AgentConfiguration() {
    }

    public AgentConfiguration(String apiHost, Integer apiPort, Boolean apiSsl, String apiKey, String apiSecret, KeyAdto basestationKey, AgentFeedStrategy apiAgentFeedStrategy) {
        this.apiHost = apiHost;
        this.apiPort = apiPort;
        this.apiSsl = apiSsl;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.basestationKey = basestationKey;
        this.apiAgentFeedStrategy = apiAgentFeedStrategy;
    }

    public AgentConfiguration(AgentConfiguration other) {
        enabled = other.enabled;
        apiHost = other.apiHost;
        apiPort = other.apiPort;
        apiSsl = other.apiSsl;
        apiKey = other.apiKey;
        apiSecret = other.apiSecret;
        basestationKey = other.basestationKey != null ? new KeyAdto(other.basestationKey) : null;
        apiAgentFeedStrategy = other.apiAgentFeedStrategy;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getApiHost() {
        return apiHost;
    }

    public Integer getApiPort() {
        return apiPort;
    }

    /**
     * A null port gives 80 whatever apiSsl says, so with apiSsl true and no port the result is 80,
     * which is not the 443 default.
     */
    public int getApiPortNumber() {
        if (apiPort == null) {
            return 80;
        }
        return apiPort;
    }

    /**
     * Example: with apiSsl true, port 443 gives "" and port 8443 gives ":8443"; with apiSsl true
     * and a null port, 80 differs from 443, so the result is ":80".
     */
    public String getApiPortUrlSuffix() {
        int port = getApiPortNumber();
        if (port == getDefaultPortForProtocol()) {
            return "";
        }
        return ":" + port;
    }

    private int getDefaultPortForProtocol() {
        return apiSsl != null && apiSsl ? 443 : 80;
    }

    /**
     * @return the configured port or -1 if that is equivalent to the default
     */
    public int getApiPortOrMinusOne() {
        int port = getApiPortNumber();
        if (port == getDefaultPortForProtocol()) {
            return -1;
        }
        return port;
    }

    public Boolean getApiSsl() {
        return apiSsl;
    }

    public String getApiUrlScheme() {
        if (apiSsl != null && apiSsl) {
            return "https";
        } else {
            return "http";
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public KeyAdto getBasestationKey() {
        return basestationKey;
    }

    public String getApiUrl() {
        return getApiUrlScheme() + "://" + apiHost + getApiPortUrlSuffix();
    }

    /**
     * Only null fields are replaced, so an empty string counts as set. The key is taken by
     * reference, not copied. The argument is read only when a field needs filling.
     */
    public void mergeWithExistingConfig(AgentConfiguration existingConfiguration) {
        if (apiKey == null) {
            apiKey = existingConfiguration.apiKey;
        }
        if (apiSecret == null) {
            apiSecret = existingConfiguration.apiSecret;
        }
        if (basestationKey == null) {
            basestationKey = existingConfiguration.basestationKey;
        }
    }

    public AgentFeedStrategy getApiAgentFeedStrategy() {
        return apiAgentFeedStrategy;
    }
}
