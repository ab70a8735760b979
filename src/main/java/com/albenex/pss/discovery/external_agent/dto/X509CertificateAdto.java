/*
 * Certificate strings in a list with one thumbprint, used by CertificatesAdto.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.util.List;

public class X509CertificateAdto {

    public List<String> certificates;

    public String thumbprint;

}
