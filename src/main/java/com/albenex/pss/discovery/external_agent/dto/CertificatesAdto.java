/*
 * Groups three optional certificate entries, signing, client and vmaRoot, and folds a partial
 * update into an existing set through merge.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CertificatesAdto {

    public X509CertificateAdto signing;

    public X509CertificateAdto client;

    public X509CertificateAdto vmaRoot;

    /**
     * Copies each non-null field of other over this one, so a null in other keeps the current
     * value; e.g. an other with only client set replaces client and leaves signing and vmaRoot. A
     * null other throws NullPointerException.
     */
    public void merge(CertificatesAdto other) {
        if (other.signing != null) {
            signing = other.signing;
        }
        if (other.client != null) {
            client = other.client;
        }
        if (other.vmaRoot != null) {
            vmaRoot = other.vmaRoot;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CertificatesAdto{");
        sb.append("signing=").append(signing);
        sb.append(", client=").append(client);
        sb.append(", vmaRoot=").append(vmaRoot);
        sb.append('}');
        return sb.toString();
    }
}
