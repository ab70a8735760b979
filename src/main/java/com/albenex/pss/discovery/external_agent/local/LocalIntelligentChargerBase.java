package com.albenex.pss.discovery.external_agent.local;

import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.external_agent.security.ConnectionInfo;

import java.security.KeyStore;
import java.util.List;

/**
 * Implements IntelligentChargerBase with the DID and serial number given to the constructor and
 * fixed values for the remaining identity and hardware queries. BAS is always Disabled and both
 * update methods do nothing. The short ID, devagent proxy port and BAS-active queries throw
 * UnsupportedOperationException, and the only mutable state is the connection info.
 */
public class LocalIntelligentChargerBase implements IntelligentChargerBase {
    private final String did;
    private final String serial;
    /**
     * Null until setConnectionInfo is called; getConnectionInfo returns whatever was last set.
     */
    private ConnectionInfo connectionInfo;

    public LocalIntelligentChargerBase(String did, String serial) {
        this.did = did;
        this.serial = serial;
    }

    @Override
    public String getDid() {
        return did;
    }

    @Override
    public String getSerialNumber() {
        return serial;
    }

    @Override
    public String getMacAddress() {
        return "01:02:03:04:05:06";
    }

    @Override
    public String getHardwareRevision() {
        return "E081";
    }

    @Override
    public Long getMaxUpload_bps() {
        return 1000000L;
    }

    @Override
    public String getSvnUrlTail() {
        return "V24.5.0";
    }

    @Override
    public String getImgUuid() {
        return "not-really-a-uid";
    }

    @Override
    public List<String> getUpgradeExtraHwRevs() {
        // Empty, so no other hardware revisions are offered for upgrades.
        return List.of();
    }

    @Override
    public DockControllerConfiguration getConfig() {
        // Returns a new default configuration on each call, so changes made to it are not kept.
        return new DockControllerConfiguration();
    }

    @Override
    public boolean agentConnectionTimeout() {
        // Always false, so the agent connection never times out.
        return false;
    }

    @Override
    public DockControllerBasState getBasState() {
        return DockControllerBasState.Disabled;
    }

    @Override
    public void updateBasState(DockControllerBasState dockControllerBasState, boolean state) {

    }

    @Override
    public BasLogic getBasLogic() {
        // Callers get null; no BAS logic exists here.
        return null;
    }

    @Override
    public void updateBasConfiguration(DockControllerBasConfiguration config) {

    }

    @Override
    public String getShortId() {
        // Callers that need a short ID fail with this exception.
        throw new UnsupportedOperationException("getShortId unsupported on LocalIntelligentChargerBase");
    }

    @Override
    public int getDevagentProxyServerPort() {
        throw new UnsupportedOperationException("getDevagentProxyServerPort unsupported on LocalIntelligentChargerBase");
    }

    @Override
    public boolean isBasActive() {
        throw new UnsupportedOperationException("isBasActive unsupported on LocalIntelligentChargerBase");
    }

    @Override
    public void setConnectionInfo(ConnectionInfo bundle) {
        this.connectionInfo = bundle;
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    public boolean writeClientCertificate(KeyStore keyStore) {
        // Reports success without storing the key store anywhere.
        return true;
    }
}
