/*
 * Carries a CSR string for one agent and device, tagged by purpose.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class ExternalAgentDeviceCsrAdto {

    public String agentId;

    public String did;

    public GenerateCertificatePurpose purpose;

    public String csr;

}
