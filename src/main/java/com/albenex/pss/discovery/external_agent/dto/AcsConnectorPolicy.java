package com.albenex.pss.discovery.external_agent.dto;

/**
 * Which local connectors serve ACS requests. The plain connector always exists for management;
 * needHttpConnector says whether ACS may also use it, needHttpsConnector whether a TLS connector is
 * started for ACS.
 */
public enum AcsConnectorPolicy {

    HTTP_ONLY(true, false),
    HTTPS_ONLY(false, true),
    HTTP_AND_HTTPS(true, true);

    public final boolean needHttpConnector;

    public final boolean needHttpsConnector;

    AcsConnectorPolicy(boolean needHttpConnector, boolean needHttpsConnector) {
        this.needHttpConnector = needHttpConnector;
        this.needHttpsConnector = needHttpsConnector;
    }

}
