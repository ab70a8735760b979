/*
 * Callback receiving either the signed certificate data or a failure message and cause.
 */
package com.albenex.pss.discovery.external_agent.command;

import com.albenex.pss.discovery.external_agent.dto.X509CertificateAdto;

public interface PollingClientSignCertificateResult {
    public void success(X509CertificateAdto certificate);

    public void fail(String message, Throwable cause);
}
