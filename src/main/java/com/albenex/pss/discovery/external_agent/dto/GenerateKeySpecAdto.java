package com.albenex.pss.discovery.external_agent.dto;

import java.util.Map;

/**
 * Parameters for private key generation and CSR construction.
 */
public class GenerateKeySpecAdto {

    /**
     * Only one algorithm is defined, so any other value has no matching constant.
     */
    public enum KeyAlgorithm {

        EC_prime256v1

    }

    public KeyAlgorithm algorithm;

    public Map<String, String> x500NameMap;

    public Map<String, String> extensionsMap;

}
