/*
 * Builds throwaway EC certificate authorities with Bouncy Castle and checks three trust paths. A
 * CSR becomes a leaf certificate that validates only under the CA that issued it. A JWS-signed
 * connection info hands its trust roots to the HTTP client provider only when its x5c chain and
 * signature check out. A TLS client context built from two anchors with one subject name accepts a
 * server chained to the first of them. Every certificate comes from certificate(), which draws
 * serial numbers from a shared static counter, and ca() pairs a self-signed one with its key in a
 * Ca record.
 */
package com.albenex.pss.discovery.external_agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.albenex.pss.discovery.external_agent.security.ConnectionInfo;
import com.albenex.pss.discovery.external_agent.security.X509TrustAnchorAdto;
import com.albenex.pss.discovery.util.SslContextUtils;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.jose.JwsUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertPathValidatorException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import pss.org.bouncycastle.asn1.x500.X500Name;
import pss.org.bouncycastle.asn1.x509.BasicConstraints;
import pss.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import pss.org.bouncycastle.asn1.x509.Extension;
import pss.org.bouncycastle.asn1.x509.KeyPurposeId;
import pss.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import pss.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import pss.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import pss.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import pss.org.bouncycastle.pkcs.PKCS10CertificationRequest;

import pss.org.eclipse.jetty.client.HttpClient;

class CertificateTrustTest {

    /**
     * Incremented on each certificate() call so every certificate issued in a run gets a distinct
     * serial; being static, the counter is shared by all tests in the class.
     */
    private static long serial = 1;

    /** A certificate for subject's key, signed by issuerKey; a null issuer makes it self-signed. */
    private static X509Certificate certificate(X500Name subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey) throws Exception {
        // For a self-signed certificate the issuer name is the subject itself; otherwise the
        // issuer's subject is read from its encoded principal so the child's issuer field equals
        // the parent's subject.
        X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        // Validity starts a minute in the past and ends one day (86,400,000 ms) after now, so any
        // check made during the run falls inside it.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++),
                new Date(now - 60_000), new Date(now + 86_400_000), subject, key);
        // Only self-signed certificates get the critical CA basic constraint; issued leaf and
        // signer certificates carry no basic constraints extension.
        if (issuer == null) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        // Signed with SHA256withECDSA, so issuerKey must be an EC private key like those
        // CertificateUtil.createKeyPair() yields here.
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    /**
     * Pairs a self-signed CA certificate with its private key so a test can both issue
     * certificates under it and trust it.
     */
    private record Ca(X509Certificate cert, PrivateKey key) {
        TrustAnchor anchor() {
            // The null name-constraints argument puts no name restrictions on paths this anchor
            // validates.
            return new TrustAnchor(cert, null);
        }
    }

    /**
     * Each call makes a fresh key pair, so two CAs with the same name still have different keys
     * and do not anchor each other's certificates.
     */
    private static Ca ca(String name) throws Exception {
        KeyPair keys = CertificateUtil.createKeyPair();
        return new Ca(certificate(new X500Name("CN=" + name), keys.getPublic(), null, keys.getPrivate()), keys.getPrivate());
    }

    /**
     * Builds a CSR as a client would, handles the PEM as the server side does, and checks the
     * returned chain validates only under the issuing CA.
     */
    @Test
    void csrSignedByCaVerifiesAgainstThatCaOnly() throws Exception {
        Ca ca = ca("Test CA");
        KeyPair keys = CertificateUtil.createKeyPair();
        // LinkedHashMap keeps CN before O, which is why the subject later reads as
        // CN=dock-1,O=Example.
        Map<String, String> name = new LinkedHashMap<>();
        name.put("CN", "dock-1");
        name.put("O", "Example");
        // The requested extended key usage is passed as Base64 of its DER encoding, keyed by the
        // extension's OID string.
        String eku = Base64.getEncoder().encodeToString(new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth).getEncoded());
        String csrPem = CertificateUtil.csrToPem(CertificateUtil.createCsr(name, Map.of(Extension.extendedKeyUsage.getId(), eku), keys).getEncoded());

        // What the server does with the PEM it receives
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(CertificateUtil.decodePem(csrPem));
        // The CSR's public key is rebuilt from its SubjectPublicKeyInfo DER as an EC key, which
        // both the signature check and the issued certificate need.
        PublicKey csrKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(csr.getSubjectPublicKeyInfo().getEncoded()));
        assertEquals(true, csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csrKey)));
        assertEquals("CN=dock-1,O=Example", csr.getSubject().toString());
        assertNotNull(csr.getRequestedExtensions().getExtension(Extension.extendedKeyUsage));
        // The leaf takes the CSR's own subject and key and is signed by the CA's key.
        X509Certificate leaf = certificate(csr.getSubject(), csrKey, ca.cert(), ca.key());

        // What GenerateCertificateCommandHandler does with the returned chain
        X509Certificate decoded = CertificateUtil.decodeCert(CertificateUtil.decodePem(CertificateUtil.certToPem(leaf)));
        // The PEM round trip must keep the key the client generated, tying the certificate to the
        // client's key pair.
        assertEquals(keys.getPublic(), decoded.getPublicKey());
        // The chain is ordered leaf first, then the CA certificate.
        List<X509Certificate> chain = List.of(decoded, ca.cert());
        JwsUtil.verifyX509CertificateChain(chain, Set.of(ca.anchor()), new Date());
        TrustAnchor other = ca("Other CA").anchor();
        // A CA with a different key must not anchor the chain; validation signals this by throwing
        // CertPathValidatorException.
        assertThrows(CertPathValidatorException.class, () -> JwsUtil.verifyX509CertificateChain(chain, Set.of(other), new Date()));
    }

    @Test
    void signedConnectionInfoAppliesItsTrustRootsOnlyWhenVerified() throws Exception {
        Ca ca = ca("Signing CA");
        KeyPair signerKey = CertificateUtil.createKeyPair();
        X509Certificate signer = certificate(new X500Name("CN=Connection info signer"), signerKey.getPublic(), ca.cert(), ca.key());
        // The TLS root carried in the payload comes from a separate CA, so it cannot be confused
        // with the signing CA.
        X509TrustAnchorAdto tlsRoot = new X509TrustAnchorAdto();
        tlsRoot.certificate = CertificateUtil.certToPem(ca("TLS CA").cert());
        ConnectionInfo info = new ConnectionInfo();
        info.url = "https://localhost:9443";
        info.trustRoots = List.of(tlsRoot);

        Base64.Encoder b64url = Base64.getUrlEncoder().withoutPadding();
        Base64.Encoder b64 = Base64.getEncoder();
        // The JWS header's x5c lists signer then CA in standard Base64, while the header and
        // payload segments themselves use unpadded Base64url.
        String header = b64url.encodeToString(("{\"alg\":\"ES256\",\"x5c\":[\"" + b64.encodeToString(signer.getEncoded()) + "\",\""
                + b64.encodeToString(ca.cert().getEncoded()) + "\"]}").getBytes(StandardCharsets.UTF_8));
        // The payload is serialised before info.signature is set, so the signed JSON has no
        // signature field, as Gson skips null fields by default.
        String payload = b64url.encodeToString(new Gson().toJson(info).getBytes(StandardCharsets.UTF_8));
        // ES256 in JWS needs the raw r||s signature, which the P1363 format gives instead of DER.
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(signerKey.getPrivate());
        // The signing input is the ASCII bytes of header.payload, the first two segments of the
        // compact form.
        signature.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
        info.signature = header + "." + payload + "." + b64url.encodeToString(signature.sign());

        RecordingProvider provider = new RecordingProvider();
        // With the signing CA among the anchors, verification passes and the payload's trust roots
        // reach the provider.
        new ConnectionInfoVerifier(provider, Set.of(ca.anchor()), new Gson()).verifyAndUpdateHttpClientProvider(info);
        assertEquals(tlsRoot.certificate, provider.trustRoots.get(0).certificate);

        // Cleared so the checks below can see whether a failing verifier writes any trust roots.
        provider.trustRoots = null;
        ConnectionInfoVerifier untrusted = new ConnectionInfoVerifier(provider, Set.of(ca("Other CA").anchor()), new Gson());
        untrusted.verifyAndUpdateHttpClientProvider(info);
        // A chain from a CA missing from the verifier's anchors is reported as FAIL_UNTRUSTED
        // through failureReason, not by an exception.
        assertEquals("FAIL_UNTRUSTED", untrusted.failureReason.reason());

        String forged = b64url.encodeToString("{\"url\":\"https://localhost:9443\",\"trustRoots\":[]}".getBytes(StandardCharsets.UTF_8));
        // Keeps the original header and signature segment (the substring from the last dot
        // includes the dot) but swaps in a payload with no trust roots, so the signature no longer
        // covers the content.
        info.signature = header + "." + forged + info.signature.substring(info.signature.lastIndexOf('.'));
        ConnectionInfoVerifier tampered = new ConnectionInfoVerifier(provider, Set.of(ca.anchor()), new Gson());
        tampered.verifyAndUpdateHttpClientProvider(info);
        // The tampered token fails as FAIL_MALFORMED, and provider.trustRoots stays null, so
        // nothing was applied.
        assertEquals("FAIL_MALFORMED", tampered.failureReason.reason());
        assertNull(provider.trustRoots);
    }

    /**
     * A TLS handshake over a real local socket must succeed when the server's chain leads to the
     * first of two anchors that share a subject name.
     */
    @Test
    void serverChainedToTheOlderOfTwoAnchorsWithOneSubjectIsTrusted() throws Exception {
        // Both anchors built below are named CN=VMA CA but have different keys; the server chain
        // is issued by this one.
        Ca old = ca("VMA CA");
        KeyPair keys = CertificateUtil.createKeyPair();
        // An empty PKCS12 store (loaded with nulls) receives the server key with its chain, leaf
        // first then CA; the same password must unlock it in the KeyManagerFactory.
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(null, null);
        serverKeys.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] {
                certificate(new X500Name("CN=localhost"), keys.getPublic(), old.cert(), old.key()), old.cert() });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, "pw".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the platform defaults.
        serverContext.init(kmf.getKeyManagers(), null, null);
        List<X509TrustAnchorAdto> anchors = new ArrayList<>();
        // The CA that signed the server goes first and a fresh CA with the same name second, so
        // the handshake passes only if the client does not settle on the second anchor because its
        // subject matches.
        for (X509Certificate anchor : List.of(old.cert(), ca("VMA CA").cert())) {
            X509TrustAnchorAdto adto = new X509TrustAnchorAdto();
            adto.certificate = CertificateUtil.certToPem(anchor);
            anchors.add(adto);
        }
        // No client key material is given and the result callback does nothing; only the anchors
        // matter here.
        SSLContext client = SslContextUtils.createClientSslContextFromAdto(null, anchors, false, result -> { }).getSslContext();

        // Port 0 binds a free ephemeral port, which the client reads back through getLocalPort.
        try (SSLServerSocket listener = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0)) {
            Thread server = new Thread(() -> {
                try (SSLSocket accepted = (SSLSocket) listener.accept()) {
                    // The server thread only drives its side of the handshake; a rejected chain
                    // shows up as an exception from the client's startHandshake, which fails the
                    // test.
                    accepted.startHandshake();
                } catch (IOException e) {
                    // the client refused the chain
                }
            });
            server.start();
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("localhost", listener.getLocalPort())) {
                socket.startHandshake();
            }
            // Joining before the listener closes lets the server thread finish its handshake
            // first.
            server.join();
        }
    }

    /**
     * Keeps only the last trust roots given to updateTrustRoots; the client getters return null
     * and the other updates do nothing, which is all the verifier checks need.
     */
    private static class RecordingProvider implements HttpClientWithDynamicTrustAnchorsProvider {
        List<X509TrustAnchorAdto> trustRoots;

        @Override
        public HttpClient getClient() {
            return null;
        }

        @Override
        public HttpClient getBulkClient() {
            return null;
        }

        @Override
        public void updateTrustRoots(List<X509TrustAnchorAdto> trustRoots) {
            this.trustRoots = trustRoots;
        }

        @Override
        public void updateClientCertificate(KeyStore clientCertificate) {
        }

        @Override
        public void reloadClients(boolean force) {
        }
    }
}
