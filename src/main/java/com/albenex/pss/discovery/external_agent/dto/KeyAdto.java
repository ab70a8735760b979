/*
 * Holds a fingerprint, keyText, publicKeyText and description for one key, with an empty and a
 * copying constructor.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class KeyAdto {

    public String fingerprint;

    public String keyText;

    public String publicKeyText;

    public String description;

    public KeyAdto() {

    }

    /**
     * Field-by-field copy; Strings are shared, which is harmless since they are immutable, and a
     * null other throws NullPointerException.
     */
    public KeyAdto(KeyAdto other) {
        this.fingerprint = other.fingerprint;
        this.keyText = other.keyText;
        this.publicKeyText = other.publicKeyText;
        this.description = other.description;
    }

}
