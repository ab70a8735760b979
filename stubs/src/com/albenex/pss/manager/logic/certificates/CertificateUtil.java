// Small stand-in for the maker's certificate library (no registry serves it): EC P-256 keys,
// PKCS#10 requests made with Bouncy Castle, PEM/DER and SHA-256 thumbprints.
package com.albenex.pss.manager.logic.certificates;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pss.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import pss.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import pss.org.bouncycastle.asn1.x500.X500NameBuilder;
import pss.org.bouncycastle.asn1.x500.style.BCStyle;
import pss.org.bouncycastle.asn1.x509.ExtensionsGenerator;
import pss.org.bouncycastle.operator.OperatorCreationException;
import pss.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import pss.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import pss.org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import pss.org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificateUtil {

    private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN [^-]+-----([^-]*)-----END ");

    private CertificateUtil() {
    }

    public static KeyPair createKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * A request signed with SHA256withECDSA. The subject is built from x500NameMap in its order;
     * keys are attribute names such as "CN" or "O", or dotted OIDs. Each extensionsMap entry is
     * requested as a non-critical extension: the key is its dotted OID, the value the base64 of
     * its DER value. Unknown names or bad values give an IOException.
     */
    public static PKCS10CertificationRequest createCsr(Map<String, String> x500NameMap, Map<String, String> extensionsMap, KeyPair keyPair)
            throws OperatorCreationException, IOException {
        try {
            X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
            if (x500NameMap != null) {
                for (Map.Entry<String, String> rdn : x500NameMap.entrySet()) {
                    name.addRDN(BCStyle.INSTANCE.attrNameToOID(rdn.getKey()), rdn.getValue());
                }
            }
            PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(name.build(), keyPair.getPublic());
            if (extensionsMap != null && !extensionsMap.isEmpty()) {
                ExtensionsGenerator extensions = new ExtensionsGenerator();
                for (Map.Entry<String, String> extension : extensionsMap.entrySet()) {
                    extensions.addExtension(new ASN1ObjectIdentifier(extension.getKey()), false, Base64.getDecoder().decode(extension.getValue()));
                }
                builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
            }
            return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate()));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid CSR parameters: " + e.getMessage(), e);
        }
    }

    public static String csrToPem(byte[] der) {
        return toPem("CERTIFICATE REQUEST", der);
    }

    public static String certToPem(X509Certificate certificate) throws CertificateEncodingException {
        return toPem("CERTIFICATE", certificate.getEncoded());
    }

    private static String toPem(String type, byte[] der) {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }

    /**
     * The DER bytes of the first PEM block in pem.
     */
    public static byte[] decodePem(String pem) {
        Matcher block = PEM_BLOCK.matcher(pem);
        if (!block.find()) {
            throw new IllegalArgumentException("No PEM block found");
        }
        return Base64.getMimeDecoder().decode(block.group(1));
    }

    public static X509Certificate decodeCert(byte[] der) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Lowercase hex SHA-256 of der.
     */
    public static String createThumbprint(byte[] der) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(der));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
