/*
 * Checks a signed connection-info bundle against a fixed set of trust anchors and, on success,
 * passes the trust roots from its verified payload to the HTTP client provider. The payload is
 * parsed back into ConnectionInfo, so the signed content, not the outer bundle, decides which
 * roots are applied. When verification fails nothing is applied; failureReason gets a code and a
 * message instead. A later successful call does not reset failureReason, so it keeps the last
 * failure.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.external_agent.security.ConnectionInfo;
import com.albenex.pss.discovery.external_agent.security.X509TrustAnchorAdto;
import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.util.jose.JwsUtil;
import com.google.gson.Gson;

import java.security.cert.TrustAnchor;
import java.util.List;
import java.util.Set;

public class ConnectionInfoVerifier {
    private static final Log LOG = Log.makeLog();

    private final HttpClientWithDynamicTrustAnchorsProvider httpClientProvider;
    private final Set<TrustAnchor> vmaTrustAnchors;
    private final Gson gson;
    /**
     * Holds one of FAIL_MALFORMED, FAIL_UNTRUSTED or FAIL_BAD_CERTS with a message; it is null
     * until the first failure.
     */
    VerificationFailureReason failureReason;

    public ConnectionInfoVerifier(HttpClientWithDynamicTrustAnchorsProvider httpClientProvider, Set<TrustAnchor> vmaTrustAnchors, Gson gson) {
        this.httpClientProvider = httpClientProvider;
        this.vmaTrustAnchors = vmaTrustAnchors;
        this.gson = gson;
    }

    public void verifyAndUpdateHttpClientProvider(ConnectionInfo bundle) {
        try {
            JwsUtil.CertificateVerificationResult verifyResult = JwsUtil.verify(bundle, vmaTrustAnchors, new MySimpleContextLogger(LOG));

            // A non-null payload alone is treated as success; no other field of the result is
            // checked on this path.
            if (verifyResult.payload != null) {
                ConnectionInfo verifiedBundle = gson.fromJson(verifyResult.payload, ConnectionInfo.class);
                List<X509TrustAnchorAdto> trustRoots = verifiedBundle.trustRoots;
                // A null or empty list leaves the provider's current trust roots as they were.
                if (trustRoots == null || trustRoots.isEmpty()) {
                    LOG.info("Connection info verified but no trust anchors found");
                } else {
                    LOG.info("Connection info verified, applying %s trust anchors", trustRoots.size());
                    httpClientProvider.updateTrustRoots(trustRoots);
                }
            } else {
                recordFailureReason(verifyResult);
            }
        } catch (Exception e) {
            LOG.error("Exception in JWSUtil.verify", e);
            failureReason = new VerificationFailureReason("FAIL_MALFORMED", String.format("Failed to verify signature: %s", e.getMessage()));
        }
    }

    private void recordFailureReason(JwsUtil.CertificateVerificationResult verifyResult) {
        // The order of these checks decides the code: a missing chain is reported as malformed
        // even if noTrustRoot is set, and an untrusted root is reported without its message.
        if (verifyResult.certificateChain == null && verifyResult.message != null) {
            failureReason = new VerificationFailureReason("FAIL_MALFORMED", String.format("Failed to verify signature: %s", verifyResult.message));
        } else if (verifyResult.certificateChain == null) {
            failureReason = new VerificationFailureReason("FAIL_MALFORMED", "Failed to verify signature");
        } else if (verifyResult.noTrustRoot) {
            failureReason = new VerificationFailureReason("FAIL_UNTRUSTED", "The root certificate is untrusted");
        } else if (verifyResult.message != null) {
            failureReason = new VerificationFailureReason("FAIL_BAD_CERTS", String.format("Invalid certificate chain for signature: %s", verifyResult.message));
        } else {
            failureReason = new VerificationFailureReason("FAIL_BAD_CERTS", "Invalid certificate chain for signature");
        }
        LOG.error("Failed to verify signature: %s", failureReason);
    }
}
