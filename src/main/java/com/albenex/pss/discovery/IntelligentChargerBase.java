/*
 * Declares what a dock controller exposes: its identity and hardware details, upgrade metadata,
 * configuration, BAS state and logic, the devagent proxy port and connection info. It also
 * declares client certificate storage, where writeClientCertificate reports success as a boolean.
 * Only method signatures are declared here, with no state or default behaviour.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.external_agent.security.ConnectionInfo;

import java.security.KeyStore;
import java.util.List;

public interface IntelligentChargerBase {

    String getDid();
    String getSerialNumber();

    String getMacAddress();

    String getHardwareRevision();
    Long getMaxUpload_bps();
    String getSvnUrlTail();
    String getImgUuid();
    List<String> getUpgradeExtraHwRevs();

    DockControllerConfiguration getConfig();

    boolean agentConnectionTimeout();

    DockControllerBasState getBasState();

    /**
     * Update BAS state, optionally requesting a fast poll.
     */
    void updateBasState(DockControllerBasState basState, boolean fastPollRequest);

    BasLogic getBasLogic();
    void updateBasConfiguration(DockControllerBasConfiguration basConfig);

    String getShortId();

    int getDevagentProxyServerPort();

    boolean isBasActive();

    void setConnectionInfo(ConnectionInfo connectionInfo);

    ConnectionInfo getConnectionInfo();

    boolean writeClientCertificate(KeyStore keystore);
}
