/*
 * Creates a client certificate for a dock command. It generates a key pair, builds a CSR from the
 * command's subject and extension maps, and sends the CSR in PEM form to the polling client for
 * signing. When the signed chain comes back through the callback, it is decoded and verified
 * against its own last certificate. It is then stored with the private key in a PKCS12 keystore
 * that the dock controller writes to disk. Each outcome is reported through commandComplete under
 * the command id, and only the client purpose is accepted.
 */
package com.albenex.pss.discovery.external_agent.command;

import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.discovery.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.discovery.external_agent.dto.X509CertificateAdto;
import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.jose.JwsUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import pss.org.bouncycastle.operator.OperatorCreationException;
import pss.org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class GenerateCertificateCommandHandler {

    private static final Log LOG = Log.makeLog();

    private final ExternalAgentLogic logic;
    private final ExternalAgentPollingClient client;
    private final int id;
    /**
     * Only client passes supportedPurpose; the value is also passed to signCertificate along with
     * the CSR.
     */
    private final GenerateCertificatePurpose purpose;

    public GenerateCertificateCommandHandler(ExternalAgentLogic logic, ExternalAgentPollingClient client, int id, GenerateCertificatePurpose purpose) {
        this.logic = logic;
        this.client = client;
        this.id = id;
        this.purpose = purpose;
    }

    public void execute(GenerateKeySpecAdto keySpec) {
        if (!supportedPurpose()) {
            LOG.error("Dock does not support generating certificates for '%s'", purpose);
            logic.commandComplete(id, false);
            return;
        }

        try {
            // A fresh key pair is made for each command; only the CSR leaves this method, and the
            // callback captures the private key so it can be paired with the signed chain.
            KeyPair keyPair = CertificateUtil.createKeyPair();
            PKCS10CertificationRequest csr = CertificateUtil.createCsr(keySpec.x500NameMap, keySpec.extensionsMap,
                    keyPair);

            String csrPem = CertificateUtil.csrToPem(csr.getEncoded());

            // Asynchronous: execute returns once the request is handed off, and the command is
            // completed later from success or fail.
            client.signCertificate(purpose, csrPem, new PollingClientSignCertificateResult() {

                @Override
                public void success(X509CertificateAdto certificate) {
                    receivedCertificate(certificate, keyPair.getPrivate());
                }

                @Override
                public void fail(String message, Throwable cause) {
                    LOG.error(cause, "Dock signing certificate failed: %s", message);
                    logic.commandComplete(id, false);
                }
            });

        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            // Checked failures anywhere in the block above end the command as failed.
            LOG.error(e, "Failed to generate CSR for '%s' certificate generation", purpose);
            logic.commandComplete(id, false);
        }
    }

    /**
     * Runs from the signing callback; an empty list from validation covers missing data, decode
     * errors and failed verification, and each of these is already logged there.
     */
    private void receivedCertificate(X509CertificateAdto certificate, PrivateKey privateKey) {
        List<X509Certificate> chain = validateClientCertificate(certificate);
        if (chain.isEmpty()) {
            LOG.error("No certificates in response from server");
            logic.commandComplete(id, false);
            return;
        }

        try {
            String alias = "client";

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A null stream creates an empty in-memory keystore; the same empty password protects
            // both the store and the key entry.
            keyStore.load(null, "".toCharArray());
            // The array keeps the response's order, so the certificate for privateKey is expected
            // first and the anchor certificate last.
            keyStore.setKeyEntry(alias, privateKey, "".toCharArray(), chain.toArray(new X509Certificate[0]));

            boolean saved = logic.getDockController().writeClientCertificate(keyStore);
            if (saved) {
                // Completion is reported before the status refresh, so the command already counts
                // as successful when updateClientCertificateInStatus runs.
                logic.commandComplete(id, true);
                logic.updateClientCertificateInStatus();
            } else {
                LOG.error("Failed to save client certificate on disk");
                logic.commandComplete(id, false);
            }
        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e) {
            LOG.error(e, "Error creating keystore");
            logic.commandComplete(id, false);
        }
    }

    /**
     * Decodes each PEM in response order and verifies the path; returns the chain, or an empty
     * list on any failure, which the caller treats as rejection.
     */
    private List<X509Certificate> validateClientCertificate(X509CertificateAdto certificate) {
        if (!validateX509Adto(certificate)) {
            return Collections.emptyList();
        }

        ArrayList<X509Certificate> chain = new ArrayList<>();
        try {
            for (String pem : certificate.certificates) {
                byte[] certData = CertificateUtil.decodePem(pem);

                X509Certificate x509 = CertificateUtil.decodeCert(certData);

                chain.add(x509);
            }
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to decode certificate chain");
            return Collections.emptyList();
        }

        // Base our trust anchors on the thing we were issued to validate the chain
        X509Certificate root = chain.get(chain.size() - 1);

        // Example: for [leaf, intermediate, root] the root is the sole anchor; for a single
        // certificate, that certificate anchors itself.
        TrustAnchor trustAnchor = new TrustAnchor(root, null);

        try {
            // Passes the current time as the validation date.
            JwsUtil.verifyX509CertificateChain(chain, Set.of(trustAnchor), new Date());
        } catch (CertificateException | CertPathValidatorException e) {
            LOG.error(e, "Failed to verify certificate chain");
            return Collections.emptyList();
        }
        return chain;
    }

    /**
     * A null response and a null or empty certificate list are logged differently, but both
     * reject.
     */
    private boolean validateX509Adto(X509CertificateAdto adto) {
        if (adto == null) {
            LOG.error("No data in response");
            return false;
        }

        if (adto.certificates == null || adto.certificates.isEmpty()) {
            LOG.error("No certificate data in response ");
            return false;
        }
        return true;
    }

    private boolean supportedPurpose() {
        // A switch expression over the enum with no default, so adding a purpose forces a choice
        // here at compile time.
        return switch (purpose) {
            case client -> true;
            case signing -> false;
        };
    }
}
