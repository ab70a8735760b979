// Stands in for the maker's device agent comms library (com.albenex.devAgentComms), which no
// registry serves.
package com.albenex.devAgentComms.impl;

/**
 * What an attached agent is told about the server it works for: API URI, credentials and the
 * dock's location (an opaque JSON string).
 */
public class DcCommsServerInfo {

    private final String apiUri;
    private final String apiKey;
    private final String apiSecret;
    private final String location;

    public DcCommsServerInfo(String apiUri, String apiKey, String apiSecret, String location) {
        this.apiUri = apiUri;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.location = location;
    }
}
