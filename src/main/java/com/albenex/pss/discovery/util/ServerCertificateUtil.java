/*
 * Builds a Jetty server TLS context backed by a freshly generated self-signed certificate that is
 * kept only in memory. The public entry point generates a P-256 EC key pair and wraps its public
 * key in a one-year certificate whose issuer and subject are the same name. It stores the private
 * key and certificate under one alias in a PKCS12 keystore and hands that keystore and its
 * password to a new SslContextFactory.Server. Each step logs its checked security exceptions and
 * rethrows them as IOException, so callers handle a single failure type. Nothing is cached, so
 * every call produces a new key and certificate.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import pss.org.bouncycastle.asn1.x500.X500Name;
import pss.org.bouncycastle.asn1.x500.X500NameBuilder;
import pss.org.bouncycastle.asn1.x500.style.BCStyle;
import pss.org.bouncycastle.asn1.x509.BasicConstraints;
import pss.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import pss.org.bouncycastle.asn1.x509.Extension;
import pss.org.bouncycastle.asn1.x509.KeyPurposeId;
import pss.org.bouncycastle.cert.CertIOException;
import pss.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import pss.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import pss.org.bouncycastle.operator.ContentSigner;
import pss.org.bouncycastle.operator.OperatorCreationException;
import pss.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;

public class ServerCertificateUtil {
    private static final Log LOG = Log.makeLog();

    /**
     * Not instantiable; every member is static.
     */
    private ServerCertificateUtil() {
    }

    /**
     * Maps a JCA key algorithm name to a SHA-256 signature algorithm. The only key it receives
     * comes from generateKeyPair, which produces EC keys, so the ECDSA branch is the one taken.
     * Any other name throws InvalidKeyException, which createSelfSignedCertificate turns into
     * IOException.
     */
    private static String getSignatureAlgorithmForKey(String keyAlgorithm) throws InvalidKeyException {

        return switch (keyAlgorithm) {
            case "EC" -> "SHA256withECDSA";
            case "RSA" -> "SHA256withRSA";
            case "DSA" -> "SHA256withDSA";
            default -> throw new InvalidKeyException("Unsupported key algorithm for certificate signing: " + keyAlgorithm);
        };
    }

    /**
     * Uses the named curve secp256r1 with a fresh SecureRandom. Either caught exception means the
     * JCA provider lacks EC or that curve; the cause is kept inside the IOException.
     */
    private static KeyPair generateKeyPair() throws IOException {
        try {
            SecureRandom random = new SecureRandom();
            ECGenParameterSpec ecGenSpec = new ECGenParameterSpec("secp256r1");
            KeyPairGenerator keypairGen = KeyPairGenerator.getInstance("EC");
            keypairGen.initialize(ecGenSpec, random);
            return keypairGen.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            LOG.error(e, "Failed to generate key pair");
            throw new IOException(e);
        }
    }

    /**
     * Issuer and subject are the same name, and the certificate is signed with the pair's own
     * private key, which makes it self-signed; the name argument becomes the CN.
     */
    private static X509Certificate createSelfSignedCertificate(String name, KeyPair key) throws IOException {
        X500Name x500name = new X500NameBuilder()
                .addRDN(BCStyle.CN, name) // common name
                .addRDN(BCStyle.OU, "Evidence") // organization unit
                .addRDN(BCStyle.O, "Example Org") // organization name
                .build();

        // Truncating to milliseconds makes start exactly representable as a java.util.Date and
        // lets the same value serve as serial. For example, a start of 1000 epoch ms gives serial
        // 1000 and an end of 1000 + 31,536,000,000 ms, which is 365 days later.
        Instant start = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        Instant end = start.plus(365, ChronoUnit.DAYS);
        long serial = start.toEpochMilli();

        BigInteger certSerialNumber = BigInteger.valueOf(serial); // Serial number
        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                x500name,                 // issuer
                certSerialNumber,         // serial number
                Date.from(start),         // valid from
                Date.from(end),           // valid to
                x500name,                 // subject
                key.getPublic());         // public key
        try {
            // A critical basic-constraints extension with CA false marks this as an end-entity
            // certificate that may not sign other certificates.
            boolean isCertificateAuthority = false;
            BasicConstraints basicConstraints = new BasicConstraints(isCertificateAuthority);
            certBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);
            // A non-critical extended key usage of anyExtendedKeyUsage places no purpose
            // restriction on the key.
            certBuilder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.anyExtendedKeyUsage}));
            String signatureAlgorithm = getSignatureAlgorithmForKey(key.getPrivate().getAlgorithm());
            ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(key.getPrivate());
            // The signed holder from the builder is converted into a standard JCA X509Certificate.
            return new JcaX509CertificateConverter().getCertificate(certBuilder.build(contentSigner));
        } catch (CertificateException | InvalidKeyException | OperatorCreationException | CertIOException e) {
            LOG.error(e, "Failed to create certificate");
            throw new IOException(e);
        }
    }

    /**
     * Holds the key under alias "server" with a one-element chain containing only the self-signed
     * certificate. One password protects both the store and the entry, because the Jetty factory
     * is given only that one password.
     */
    private static KeyStore createKeyStore(String password, PrivateKey key, X509Certificate certificate) throws IOException {
        try {
            String alias = "server";
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading with a null stream initialises an empty store; setKeyEntry would throw
            // KeyStoreException on an uninitialised one.
            keyStore.load(null, password.toCharArray());
            keyStore.setKeyEntry(alias, key, password.toCharArray(), new Certificate[] { certificate });
            return keyStore;
        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e) {
            LOG.error(e, "Error creating keystore");
            throw new IOException(e);
        }
    }

    private static SslContextFactory.Server createSelfSignedSecureContextFactory(KeyStore keyStore, String password) {
        SslContextFactory.Server contextFactory = new SslContextFactory.Server();
        contextFactory.setKeyStore(keyStore);
        contextFactory.setKeyStorePassword(password);
        return contextFactory;
    }

    /**
     * The order is fixed, because each step consumes the previous result: key pair, then
     * certificate, then keystore, then factory. The empty password is used for both the store and
     * the key entry.
     */
    public static SslContextFactory.Server createSelfSignedSecureContextFactory(String name) throws IOException {
        KeyPair key = generateKeyPair();
        X509Certificate certificate = createSelfSignedCertificate(name, key);
        String password = "";
        KeyStore keyStore = createKeyStore(password, key.getPrivate(), certificate);
        return createSelfSignedSecureContextFactory(keyStore, password);
    }
}
