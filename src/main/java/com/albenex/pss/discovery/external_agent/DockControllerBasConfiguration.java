/*
 * Value object holding an expiry instant, an API key and secret, and two version strings. It has
 * no setters, so values are set only through its constructors or by code in the same package.
 * equals compares all five fields pairwise, and hashCode hashes the same five, so a field added to
 * one must be added to the other.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.util.ObjectUtil;
import com.albenex.pss.dock.platform.discovery.util.StringUtil;

import java.time.Instant;
import java.util.Objects;

public class DockControllerBasConfiguration {
    public static final String BOOTSTRAP = "bootstrap";
    public static final String API = "api";

    /**
     * The fields are package-private, so code in this package can change them directly.
     */
    Instant expires;
    String apiKey;
    String apiSecret;
    String rtaVersion;
    String minSupportedDCVersion;

    public DockControllerBasConfiguration() {
    }

    /**
     * The copy is independent of the source, since Instant and String are immutable.
     */
    public DockControllerBasConfiguration(DockControllerBasConfiguration other) {
        expires = other.expires;
        apiKey = other.apiKey;
        apiSecret = other.apiSecret;
        rtaVersion = other.rtaVersion;
        minSupportedDCVersion = other.minSupportedDCVersion;
    }

    /**
     * The parameter order (key, secret, expires) differs from the field order, which starts with
     * expires.
     */
    public DockControllerBasConfiguration(String apiKey, String apiSecret, Instant expires, String rtaVersion, String minSupportedDCVersion) {
        this.expires = expires;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.rtaVersion = rtaVersion;
        this.minSupportedDCVersion = minSupportedDCVersion;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public Instant getExpires() {
        return expires;
    }

    public String getRtaVersion() {
        return rtaVersion;
    }

    public String getMinSupportedDCVersion() {
        return minSupportedDCVersion;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; instances of subclasses
        // also pass this check.
        return obj instanceof DockControllerBasConfiguration &&
                ObjectUtil.areEqual(this.expires, ((DockControllerBasConfiguration) obj).expires) &&
                StringUtil.areEqual(this.apiKey, ((DockControllerBasConfiguration) obj).apiKey) &&
                StringUtil.areEqual(this.apiSecret, ((DockControllerBasConfiguration) obj).apiSecret) &&
                StringUtil.areEqual(this.rtaVersion, ((DockControllerBasConfiguration) obj).rtaVersion) &&
                StringUtil.areEqual(this.minSupportedDCVersion, ((DockControllerBasConfiguration) obj).minSupportedDCVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expires, apiKey, apiSecret, rtaVersion, minSupportedDCVersion);
    }
}
