/*
 * Starts an external agent polling client against a server on the local machine. It builds a
 * LocalIntelligentChargerBase and a LocalExternalAgentLogic (which starts its own HTTP server),
 * then two Jetty HTTP clients that share one executor, one digest authentication and one SSL
 * context. Both clients are started before being wrapped in the trust-anchor provider and handed
 * to the polling client, which then fetches connection info and logs in.
 */
package com.albenex.pss.discovery.external_agent.local;

import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.HttpClientWithDynamicTrustAnchorsProvider;
import com.albenex.pss.discovery.external_agent.HttpClientWithDynamicTrustAnchorsProviderImpl;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.SslContextUtils;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Runs an external agent client against a local server, using a local dock controller stand-in.
 */
public class LocalExternalAgentClientRunner {
    private static final String URL = "http://localhost:9080";

    private static final String API_KEY = "abc";
    private static final String API_SECRET = "123";
    private static final String AGENT_ID = "local-agent-runner";
    private static final String DID = "Local-Agent-Runner";
    private static final String SERIAL = "L123456";


    private static final boolean validationOn = false;
    private static final String pemEncodedVmaCa = null;

    public static void main(String[] args) throws Exception {
        // One pool of five threads runs both HTTP clients, the provider and the polling client;
        // its non-daemon threads keep the program alive after main returns.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);

        LocalIntelligentChargerBase dock = new LocalIntelligentChargerBase(DID, SERIAL);
        LocalExternalAgentLogic logic = new LocalExternalAgentLogic(dock, DID);

        // Create the client wiring
        DigestAuthentication digestAuth = new DigestAuthentication(new URI(URL), AgentConfiguration.API_REALM, API_KEY, API_SECRET);
        SslContextFactory.Client sslContext = SslContextUtils.getClientSslContextFactory(null);
        HttpClient http = HttpUtil.createHttpClient(executor, digestAuth, sslContext);
        // Built the same way as http; the provider receives the two as separate clients.
        HttpClient bulk = HttpUtil.createHttpClient(executor, digestAuth, sslContext);

        // Both clients are started here, before the provider or the polling client can send
        // anything through them.
        http.start();
        bulk.start();

        HttpClientWithDynamicTrustAnchorsProvider httpClientProvider = new HttpClientWithDynamicTrustAnchorsProviderImpl(http, bulk,  digestAuth, executor, null, result -> {});
        ExternalAgentPollingClient client = new ExternalAgentPollingClient(logic, httpClientProvider, executor,
                new LocalWatchdog(), AGENT_ID, URL, true, AgentConfiguration.AgentFeedStrategy.WEB_SOCKET, pemEncodedVmaCa);
        // Only starts the connection and login; main then returns, and all further work runs on
        // executor threads.
        client.fetchConnectionInfoAndLogin(false);
    }
}
