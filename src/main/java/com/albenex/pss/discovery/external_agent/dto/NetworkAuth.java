/*
 * Groups a WifiSecurity value with an identity and keyText; the second constructor copies another
 * instance field by field.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.ssh.json.WifiSecurity;

public class NetworkAuth {

    public WifiSecurity security;

    public String identity;

    public String keyText;

    public NetworkAuth() {

    }

    public NetworkAuth(NetworkAuth other) {
        this.security = other.security;
        this.identity = other.identity;
        this.keyText = other.keyText;
    }

}
