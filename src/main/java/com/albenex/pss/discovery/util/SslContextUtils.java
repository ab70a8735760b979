/*
 * Builds Jetty client TLS context factories from JSSE parts. The trust-root paths load X.509
 * certificates, either from .pem or .crt files or from PEM text in trust anchor objects, into an
 * empty in-memory keystore. Both then converge on the four-argument createClientSslContext, which
 * derives an X509TrustManager from that store. In trial mode that manager is wrapped so that each
 * server check reports its outcome to a consumer instead of throwing. Client keys come from a
 * KeyStore through getKeyManagers, always read with an empty password, while
 * getClientSslContextFactory builds its context separately with its own inline trust manager.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.external_agent.HttpClientWithDynamicTrustAnchorsProviderImpl;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentSecurityError;
import com.albenex.pss.discovery.external_agent.security.X509TrustAnchorAdto;
import com.albenex.pss.dock.platform.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import pss.org.eclipse.jetty.util.ssl.SslContextFactory;

public class SslContextUtils {

    private static Log LOG = Log.makeLog();

    private SslContextUtils() {
    }

    /**
     * Uses the given keystore as the client identity, or none when it is null.
     */
    public static SslContextFactory.Client getClientSslContextFactory(KeyStore clientCertificate)
            throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, KeyStoreException {

        SslContextFactory.Client ssl = new SslContextFactory.Client(true);

        TrustManager[] trust_manager = new TrustManager[]{
                new X509ExtendedTrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                    }
                }
        };

        try {
            SSLContext context = SSLContext.getInstance(ssl.getProtocol());
            // With a null keystore, null is passed, so no explicit key managers are supplied and
            // JSSE falls back to its defaults; the null SecureRandom likewise selects the default
            // source.
            context.init(clientCertificate == null ? null : getKeyManagers(clientCertificate), trust_manager, null);
            // Setting a prebuilt context makes Jetty use it as is, instead of assembling one from
            // its own keystore settings.
            ssl.setSslContext(context);
            return ssl;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LOG.error(e, "Error on creating SSLContextFactory");
            // Only these two types are logged, and they are rethrown unchanged.
            // UnrecoverableKeyException and KeyStoreException from getKeyManagers propagate
            // without a log entry.
            throw e;
        }

    }

    /**
     * Builds the alias from the subject DN in RFC 2253 form, a dash and the local time formatted
     * as yyyyMMddHHmmss. Two certificates with the same subject added within the same second get
     * the same alias, so setCertificateEntry replaces the first with the second.
     */
    public static String generateAlias(X509Certificate certificate) {
        String subjectDN = certificate.getSubjectX500Principal().getName();
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        return subjectDN + "-" + timestamp;
    }

    /**
     * Every path must end in .pem or .crt; any other path aborts the whole call with
     * IllegalArgumentException. No client keystore is passed on to the core method.
     */
    public static SslContextFactory.Client createClientSslContext(
            List<String> certFilePaths,
            boolean trialModeValidation,
            Consumer<HttpClientWithDynamicTrustAnchorsProviderImpl.ServerVerifyResult> serverVerifyResultConsumer) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (String certFilePath : certFilePaths) {
            try (FileInputStream fis = new FileInputStream(certFilePath)) {
                // The file is already open when the extension is checked, so a missing file fails
                // with FileNotFoundException even if its name is unsupported. generateCertificate
                // returns one certificate, so only the first one in a file is stored.
                if (certFilePath.endsWith(".pem") || certFilePath.endsWith(".crt")) {
                    X509Certificate caCert = (X509Certificate) cf.generateCertificate(
                            new ByteArrayInputStream(fis.readAllBytes()));
                    keyStore.setCertificateEntry(generateAlias(caCert), caCert);
                } else {
                    throw new IllegalArgumentException("Unsupported certificate format: " + certFilePath);
                }
            }
        }

        return createClientSslContext(
                null,
                keyStore,
                trialModeValidation,
                serverVerifyResultConsumer
        );
    }

    /**
     * Same flow as the file-based variant, but it reads PEM text from each trust anchor and passes
     * the caller's client keystore through.
     */
    public static SslContextFactory.Client createClientSslContextFromAdto(
            KeyStore clientCertificateKeyStore,
            List<X509TrustAnchorAdto> trustRoots,
            boolean trialModeValidation,
            Consumer<HttpClientWithDynamicTrustAnchorsProviderImpl.ServerVerifyResult> serverVerifyHandler) throws Exception {

        KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
        truststore.load(null, null);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The alias suffix is the store's current size: two anchors with subject CN=A become
        // CN=A-0 and then CN=A-1.
        for (X509TrustAnchorAdto trustRoot : trustRoots) {
            // getBytes uses the platform default charset to turn the PEM text into bytes for the
            // parser.
            try (ByteArrayInputStream pemStream = new ByteArrayInputStream(trustRoot.certificate.getBytes())) {
                X509Certificate cert = (X509Certificate) cf.generateCertificate(pemStream);
                // Numbered, so anchors sharing a subject (an old and a renewed CA) are all kept.
                truststore.setCertificateEntry(cert.getSubjectX500Principal().getName() + "-" + truststore.size(), cert);
            }
        }

        return createClientSslContext(
                clientCertificateKeyStore,
                truststore,
                trialModeValidation,
                serverVerifyHandler
        );
    }

    public static SslContextFactory.Client createClientSslContext(
            KeyStore clientCertificateKeyStore,
            KeyStore trustRootKeyStore,
            boolean trialModeValidation,
            Consumer<HttpClientWithDynamicTrustAnchorsProviderImpl.ServerVerifyResult> serverVerifyResultConsumer) throws Exception {

        // Initialize TrustManagerFactory with custom truststore
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust manager trusts exactly the certificates in this store; a null store would make
        // JSSE use its default system trust store instead.
        tmf.init(trustRootKeyStore);

        // Extract the default TrustManager from the TrustManagerFactory
        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

        // Wrap the defaultTrustManager if trialModeValidation is true
        X509TrustManager sslTrustManager = trialModeValidation ? getX509TrustManagerTrial(defaultTrustManager, serverVerifyResultConsumer) : defaultTrustManager;

        // Initialize SSLContext with custom SSLTrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // getKeyManagers is called even when the client keystore is null, and the key managers are
        // read with the empty password.
        sslContext.init(getKeyManagers(clientCertificateKeyStore), new TrustManager[]{sslTrustManager}, null);

        SslContextFactory.Client sslContextFactory = new SslContextFactory.Client(trialModeValidation);
        sslContextFactory.setSslContext(sslContext);

        return sslContextFactory;
    }

    /**
     * Client checks are delegated unchanged. Server checks never throw: on success the consumer
     * gets true with no error. On failure the exception and each chain certificate's subject are
     * logged, the full certificates only at trace level, and the consumer gets false with the
     * mapped error. The outcome therefore reaches the caller only through the consumer.
     */
    private static X509TrustManager getX509TrustManagerTrial(X509TrustManager defaultTrustManager,
                                                             Consumer<HttpClientWithDynamicTrustAnchorsProviderImpl.ServerVerifyResult> serverVerifyResultConsumer) {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaultTrustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                try {
                    defaultTrustManager.checkServerTrusted(chain, authType);

                    serverVerifyResultConsumer.accept(
                            new HttpClientWithDynamicTrustAnchorsProviderImpl.ServerVerifyResult(true, null)
                    );
                } catch (CertificateException e) {
                    LOG.error(e, "Server Certificate is not trusted");
                    LOG.error("Certificate chain:");

                    for (X509Certificate cert : chain) {
                        LOG.error("Certificate: " + cert.getSubjectX500Principal());
                        LOG.trace("Certificate: " + cert);
                    }

                    serverVerifyResultConsumer.accept(
                            new HttpClientWithDynamicTrustAnchorsProviderImpl.ServerVerifyResult(
                                    false,
                                    serverCertificateExceptionToError(e)
                            )
                    );
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager.getAcceptedIssuers();
            }
        };
    }

    /**
     * Only the exception's own class is checked, not its cause. CertificateExpiredException maps
     * to EXPIRED_SERVER and every other CertificateException maps to INVALID_SERVER_CERT.
     */
    private static ExternalAgentSecurityError serverCertificateExceptionToError(CertificateException e) {
        if (e instanceof CertificateExpiredException) {
            return ExternalAgentSecurityError.EXPIRED_SERVER;
        }
        return ExternalAgentSecurityError.INVALID_SERVER_CERT;
    }

    /**
     * Every key in the store must be protected by the empty password, or init throws
     * UnrecoverableKeyException. Keystores built by ServerCertificateUtil meet this rule, since
     * they use an empty password.
     */
    private static KeyManager[] getKeyManagers(KeyStore keyStore)
            throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, "".toCharArray());
        return keyManagerFactory.getKeyManagers();
    }
}
