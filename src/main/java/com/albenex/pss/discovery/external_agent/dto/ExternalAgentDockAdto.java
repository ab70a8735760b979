/*
 * Per-device record: did plus optional upgrade, security and certificate sections.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class ExternalAgentDockAdto {

    public String did;

    public UpgradeStatusAdto upgradeStatus;

    public ExternalAgentSecurityAdto security;

    public CertificatesAdto certificates;

}
