// Small stand-in for the maker's JOSE library (no registry serves it): checks the compact JWS that
// signs a ConnectionInfo, and PKIX certificate chains.
package com.albenex.pss.util.jose;

import com.albenex.pss.discovery.external_agent.security.ConnectionInfo;
import com.albenex.pss.util.ContextLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class JwsUtil {

    private JwsUtil() {
    }

    /**
     * payload is set only when the signature and its chain verified. certificateChain is set once
     * the signature matched its leaf certificate; noTrustRoot tells that the chain ends at no
     * given anchor. message says what failed.
     */
    public static class CertificateVerificationResult {
        public String payload;
        public List<X509Certificate> certificateChain;
        public boolean noTrustRoot;
        public String message;
    }

    /**
     * Checks connectionInfo.signature, a compact JWS "header.payload.signature" (base64url parts).
     * The header is {"alg":"ES256","x5c":[leaf, ..., root]} with base64 DER certificates; the
     * signature is ECDSA P-256 SHA-256 (r||s) over "header.payload" by the leaf key, and the chain
     * must lead to one of trustAnchors.
     */
    public static CertificateVerificationResult verify(ConnectionInfo connectionInfo, Set<TrustAnchor> trustAnchors, ContextLogger log) {
        CertificateVerificationResult result = new CertificateVerificationResult();
        String[] parts = connectionInfo.signature == null ? new String[0] : connectionInfo.signature.split("\\.", -1);
        if (parts.length != 3) {
            result.message = "Signature is not a compact JWS";
            log.warn(result.message);
            return result;
        }
        List<X509Certificate> chain = new ArrayList<>();
        try {
            Base64.Decoder b64url = Base64.getUrlDecoder();
            JsonObject header = JsonParser.parseString(new String(b64url.decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!"ES256".equals(header.get("alg").getAsString())) {
                result.message = "Unsupported signature algorithm " + header.get("alg");
                log.warn(result.message);
                return result;
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (JsonElement cert : header.getAsJsonArray("x5c")) {
                chain.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert.getAsString()))));
            }
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initVerify(chain.get(0).getPublicKey());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(b64url.decode(parts[2]))) {
                result.message = "Signature does not match its certificate";
                log.warn(result.message);
                return result;
            }
            result.certificateChain = chain;
            verifyX509CertificateChain(chain, trustAnchors, new Date());
            result.payload = new String(b64url.decode(parts[1]), StandardCharsets.UTF_8);
            log.info("Signature verified, signed by " + chain.get(0).getSubjectX500Principal());
        } catch (CertPathValidatorException e) {
            result.noTrustRoot = e.getReason() == PKIXReason.NO_TRUST_ANCHOR;
            result.message = e.getMessage();
            log.warn(result.message);
        } catch (GeneralSecurityException | RuntimeException e) {
            result.message = e.toString();
            log.warn(result.message);
        }
        return result;
    }

    /**
     * PKIX validation of chain (leaf first) at date against trustAnchors, without revocation
     * checks. A chain that ends with the anchor's own certificate is accepted. No anchors means no
     * trusted root.
     */
    public static void verifyX509CertificateChain(List<X509Certificate> chain, Set<TrustAnchor> trustAnchors, Date date)
            throws CertificateException, CertPathValidatorException {
        if (trustAnchors == null || trustAnchors.isEmpty()) {
            throw new CertPathValidatorException("No trust anchors", null, null, -1, PKIXReason.NO_TRUST_ANCHOR);
        }
        try {
            PKIXParameters params = new PKIXParameters(trustAnchors);
            params.setRevocationEnabled(false);
            params.setDate(date);
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(chain), params);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            throw new CertPathValidatorException(e);
        }
    }
}
