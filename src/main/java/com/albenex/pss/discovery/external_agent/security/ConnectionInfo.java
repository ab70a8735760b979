package com.albenex.pss.discovery.external_agent.security;

import java.util.List;

/**
 * The server's connection bundle. signature is a compact JWS whose payload is the JSON of url and
 * trustRoots, signed by the leaf of the x5c chain in its header; only the verified payload is
 * trusted.
 */
public class ConnectionInfo {

    public String url;

    public List<X509TrustAnchorAdto> trustRoots;

    public String signature;

}
