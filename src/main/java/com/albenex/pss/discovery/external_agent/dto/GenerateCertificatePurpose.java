/*
 * Two certificate purposes, named like CertificatesAdto's signing and client fields.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum GenerateCertificatePurpose {

    signing, client

}
