/*
 * Describes trust state as a trust flag, an optional error and a mode, with value-based equality.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.util.Objects;

public class ExternalAgentSecurityAdto {

    // for GSON
    protected ExternalAgentSecurityAdto() {

    }

    /**
     * Leaves mode null; callers needing a mode assign the field afterwards.
     */
    public ExternalAgentSecurityAdto(boolean trust, ExternalAgentSecurityError error) {
        this.trust = trust;
        this.error = error;
    }

    public boolean trust;

    public ExternalAgentSecurityError error;

    public VmaSecurityMode mode;

    @Override
    public boolean equals(Object other) {
        // All three fields are compared with ==, exact for a boolean and two enums; instanceof
        // also accepts subclass instances. hashCode hashes the same three fields, keeping both
        // consistent.
        if (other instanceof ExternalAgentSecurityAdto that) {
            return this.trust == that.trust && this.error == that.error && this.mode == that.mode;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(trust, error, mode);
    }

    @Override
    public String toString() {
        return "ExternalAgentSecurityAdto{" + "trust=" + trust + ", error=" + error + ", mode=" + mode + '}';
    }

}
