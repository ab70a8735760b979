package com.albenex.pss.discovery.external_agent.security;

/**
 * A trusted root certificate, PEM encoded.
 */
public class X509TrustAnchorAdto {

    public String certificate;

}
