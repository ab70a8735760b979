package com.albenex.pss.discovery.external_agent.security;

import java.security.KeyStore;

/**
 * The dock's client certificate: the PKCS12 store holding it, its thumbprint and its PEM text.
 */
public record DockControllerClientCertificate(KeyStore keyStore, String thumbprint, String pemEncoded) {
}
