package com.albenex.pss.discovery.util;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.dock.platform.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.HttpProxy;
import pss.org.eclipse.jetty.client.api.Request;
import pss.org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;
import pss.org.eclipse.jetty.io.ClientConnector;
import pss.org.eclipse.jetty.util.Jetty;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;
import pss.org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

public class HttpUtil {
    private static final Log LOG = Log.makeLog();

    /**
     * A transfer watched by setupContentInactivityTimeout is aborted after this long without
     * content.
     */
    private static final long CONTENT_INACTIVITY_TIMEOUT_SECS = 60;

    private static boolean jettyInitialised;

    private HttpUtil() {
    }

    /**
     * Notes the Jetty version in the log, once per run.
     */
    public static synchronized void initJetty() {
        if (!jettyInitialised) {
            jettyInitialised = true;
            LOG.info("Jetty %s", Jetty.VERSION);
        }
    }

    /**
     * An HTTP/1.1 client, not yet started, with the given TLS settings and, when given, digest
     * credentials. Its timers run on executor, which stopping the client leaves running.
     */
    public static HttpClient createHttpClient(ScheduledExecutorService executor, DigestAuthentication auth, SslContextFactory.Client sslContextFactory) {
        HttpClient client = new HttpClient(new HttpClientTransportOverHTTP(clientConnector(sslContextFactory)));
        if (auth != null) {
            client.getAuthenticationStore().addAuthentication(auth);
        }
        return configure(client, executor);
    }

    /**
     * The bulk client: like createHttpClient without credentials, presenting clientCertificate
     * (when given) in TLS.
     */
    public static ContextHttpClient createContextHttpClient(ScheduledExecutorService executor, KeyStore clientCertificate) throws GeneralSecurityException {
        SslContextFactory.Client sslContextFactory = SslContextUtils.getClientSslContextFactory(clientCertificate);
        return configure(new ContextHttpClient(new HttpClientTransportOverHTTP(clientConnector(sslContextFactory))), executor);
    }

    private static ClientConnector clientConnector(SslContextFactory.Client sslContextFactory) {
        ClientConnector connector = new ClientConnector();
        connector.setSslContextFactory(sslContextFactory);
        return connector;
    }

    /**
     * No idle timeout: a long poll waits quietly for up to a minute, and every request carries a
     * timeout of its own.
     */
    private static <T extends HttpClient> T configure(T client, ScheduledExecutorService executor) {
        client.setScheduler(new ScheduledExecutorScheduler(executor));
        client.setIdleTimeout(0);
        return client;
    }

    /**
     * Sends every request of the client through the HTTP proxy at host:port.
     */
    public static void setProxy(HttpClient client, String host, int port) {
        client.getProxyConfiguration().addProxy(new HttpProxy(host, port));
    }

    /**
     * Logs the TLS protocols and cipher suites a started client offers.
     */
    public static void printSecurity(HttpClient client) {
        SslContextFactory.Client ssl = client.getSslContextFactory();
        LOG.info("HTTP client TLS protocols: %s", Arrays.toString(ssl.getSelectedProtocols()));
        LOG.info("HTTP client TLS cipher suites: %s", Arrays.toString(ssl.getSelectedCipherSuites()));
    }

    /**
     * Aborts request when its content stops flowing for CONTENT_INACTIVITY_TIMEOUT_SECS. The
     * watch starts when the request begins. With requestContent each piece of content sent
     * restarts it and it ends once all is sent; with responseContent the response start and each
     * piece received restart it. It always ends with the request.
     */
    public static void setupContentInactivityTimeout(ScheduledExecutorService executor, Request request, String what, boolean requestContent, boolean responseContent) {
        InactivityTimer timer = new InactivityTimer(executor, request, what);
        request.onRequestBegin(r -> timer.restart());
        if (requestContent) {
            request.onRequestContent((r, content) -> timer.restart());
            request.onRequestSuccess(r -> timer.stop());
        }
        if (responseContent) {
            request.onResponseBegin(r -> timer.restart());
            request.onResponseContent((r, content) -> timer.restart());
        }
        request.onComplete(result -> timer.stop());
    }

    private static class InactivityTimer {
        private final ScheduledExecutorService executor;
        private final Request request;
        private final String what;
        private ScheduledFuture<?> pending;
        private boolean stopped;

        InactivityTimer(ScheduledExecutorService executor, Request request, String what) {
            this.executor = executor;
            this.request = request;
            this.what = what;
        }

        synchronized void restart() {
            if (!stopped) {
                cancelPending();
                pending = executor.schedule(this::expire, CONTENT_INACTIVITY_TIMEOUT_SECS, TimeUnit.SECONDS);
            }
        }

        synchronized void stop() {
            stopped = true;
            cancelPending();
        }

        private void cancelPending() {
            if (pending != null) {
                pending.cancel(false);
            }
        }

        private void expire() {
            LOG.warn("%s: no content for %s s, aborting", what, CONTENT_INACTIVITY_TIMEOUT_SECS);
            request.abort(new TimeoutException(what + ": no content for " + CONTENT_INACTIVITY_TIMEOUT_SECS + " s"));
        }
    }
}
