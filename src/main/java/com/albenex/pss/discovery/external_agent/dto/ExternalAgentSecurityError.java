package com.albenex.pss.discovery.external_agent.dto;

/**
 * The SERVER and VMA suffixes name the side whose certificate or name failed, per the comments
 * below.
 */
public enum ExternalAgentSecurityError {

    // PSS server CA certificate is not trusted by VMA
    UNTRUSTED_SERVER,

    // VMA CA certificate is not trusted by PSS server
    UNTRUSTED_VMA,

    // Agent or VMA certificate expired
    EXPIRED_SERVER,

    EXPIRED_VMA,

    // Common name of agent or VMA is malformed
    INVALID_SERVER_NAME,

    // Cert is not signed by PSS CA, or has invalid extensions, etc.
    INVALID_SERVER_CERT,

    // Cert is not signed by VMA/enrolment CA, or has invalid extensions, etc.
    INVALID_VMA_CERT,

    INVALID_CONNECTION_INFO

}
