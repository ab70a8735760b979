/*
 * Stand-in for the certificate authority of the management server that commands the dock
 * controllers: an EC P-256 CA kept in the server's data folder (ca-key.pem, ca.pem; made on first
 * start), which issues the server's TLS and connection-info signing certificates and signs the
 * docks' CSRs.
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import pss.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import pss.org.bouncycastle.asn1.x500.X500Name;
import pss.org.bouncycastle.asn1.x509.BasicConstraints;
import pss.org.bouncycastle.asn1.x509.Extension;
import pss.org.bouncycastle.asn1.x509.Extensions;
import pss.org.bouncycastle.asn1.x509.GeneralName;
import pss.org.bouncycastle.asn1.x509.GeneralNames;
import pss.org.bouncycastle.asn1.x509.KeyUsage;
import pss.org.bouncycastle.cert.X509v3CertificateBuilder;
import pss.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import pss.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import pss.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import pss.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import pss.org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

final class Ca {
    static final String KEY_STORE_PASSWORD = "standin";
    private final PrivateKey key;
    final X509Certificate cert;
    final String pem;

    private Ca(PrivateKey key, X509Certificate cert) throws Exception {
        this.key = key;
        this.cert = cert;
        this.pem = pem("CERTIFICATE", cert.getEncoded());
    }

    /** Loads the CA from the data folder, making and saving a new one when there is none. */
    static Ca load(Path data) throws Exception {
        Path keyFile = data.resolve("ca-key.pem");
        Path certFile = data.resolve("ca.pem");
        if (Files.exists(keyFile) && Files.exists(certFile)) {
            PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(decodePem(Files.readString(keyFile))));
            return new Ca(key, (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certFile))));
        }
        KeyPair pair = newKeyPair();
        X500Name name = new X500Name("CN=Stand-in management server CA");
        X509v3CertificateBuilder builder = builder(name, name, pair.getPublic(), Duration.ofDays(3650))
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        Ca ca = new Ca(pair.getPrivate(), sign(builder, pair.getPrivate()));
        Files.writeString(keyFile, pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
        Files.writeString(certFile, ca.pem);
        return ca;
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** A certificate for the key, issued by this CA, valid for a year, with the given extensions. */
    X509Certificate issue(X500Name subject, PublicKey publicKey, Extensions extensions) throws Exception {
        X509v3CertificateBuilder builder = builder(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), subject, publicKey, Duration.ofDays(365));
        if (extensions != null) {
            for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                builder.addExtension(extensions.getExtension(oid));
            }
        }
        return sign(builder, key);
    }

    /**
     * A key store (password KEY_STORE_PASSWORD) for a TLS server connector: a new key with a
     * certificate for the host and localhost.
     */
    KeyStore tlsKeyStore(String host) throws Exception {
        KeyPair pair = newKeyPair();
        GeneralNames names = new GeneralNames(new GeneralName[] {new GeneralName(GeneralName.dNSName, host),
            new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")});
        X509Certificate server = issue(new X500Name("CN=" + host), pair.getPublic(),
                new Extensions(new Extension(Extension.subjectAlternativeName, false, names.getEncoded())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", pair.getPrivate(), KEY_STORE_PASSWORD.toCharArray(), new X509Certificate[] {server, cert});
        return store;
    }

    /**
     * Signs a PEM CSR: {certificates: [leaf, CA] as PEM, thumbprint: hex SHA-256 of the leaf}. The
     * leaf takes the CSR's subject, key and requested extensions. An unreadable CSR, or one whose
     * signature does not verify, throws IllegalArgumentException.
     */
    JsonObject signCsr(String csrPem) throws Exception {
        JcaPKCS10CertificationRequest csr;
        try {
            csr = new JcaPKCS10CertificationRequest(decodePem(csrPem));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable CSR", e);
        }
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()))) {
            throw new IllegalArgumentException("CSR signature does not verify");
        }
        X509Certificate leaf = issue(csr.getSubject(), csr.getPublicKey(), csr.getRequestedExtensions());
        JsonObject answer = new JsonObject();
        JsonArray chain = new JsonArray();
        chain.add(pem("CERTIFICATE", leaf.getEncoded()));
        chain.add(pem);
        answer.add("certificates", chain);
        answer.addProperty("thumbprint", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(leaf.getEncoded())));
        return answer;
    }

    /**
     * A compact JWS (ES256) of the payload, with the chain [signer, CA] in the x5c header, signed
     * by the signer's key.
     */
    String jws(String payload, X509Certificate signer, PrivateKey signerKey) throws Exception {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "ES256");
        JsonArray x5c = new JsonArray();
        for (X509Certificate c : List.of(signer, cert)) {
            x5c.add(Base64.getEncoder().encodeToString(c.getEncoded()));
        }
        header.add("x5c", x5c);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String input = b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(signerKey);
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64.encodeToString(signature.sign());
    }

    private static X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, PublicKey publicKey, Duration validity) {
        Instant now = Instant.now();
        return new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(validity)), subject, publicKey);
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key)));
    }

    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static byte[] decodePem(String pem) {
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }
}
