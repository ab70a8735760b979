/*
 * Mutable holder for an API host, port, SSL flag and enabled flag, with no-argument, all-values
 * and copy constructors plus a getter and setter for each field. Unlike AgentConfiguration it
 * derives no URL and sets no defaults, so enabled stays null after the no-argument constructor.
 */
package com.albenex.pss.discovery.external_agent;

public class DockVmelConfiguration {
    private String apiHost;
    private Integer apiPort;
    private Boolean apiSsl;
    private Boolean enabled;

    public DockVmelConfiguration() {
    }

    public DockVmelConfiguration(String apiHost, Integer apiPort, Boolean apiSsl, Boolean enabled) {
        this.apiHost = apiHost;
        this.apiPort = apiPort;
        this.apiSsl = apiSsl;
        this.enabled = enabled;
    }

    /**
     * The copy is independent of the source, since String, Integer and Boolean are immutable.
     */
    public DockVmelConfiguration(DockVmelConfiguration other) {
        this.apiHost = other.apiHost;
        this.apiPort = other.apiPort;
        this.apiSsl = other.apiSsl;
        this.enabled = other.enabled;
    }

    public String getApiHost() {
        return apiHost;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public Integer getApiPort() {
        return apiPort;
    }

    public void setApiPort(Integer apiPort) {
        this.apiPort = apiPort;
    }

    public Boolean getApiSsl() {
        return apiSsl;
    }

    public void setApiSsl(Boolean apiSsl) {
        this.apiSsl = apiSsl;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
