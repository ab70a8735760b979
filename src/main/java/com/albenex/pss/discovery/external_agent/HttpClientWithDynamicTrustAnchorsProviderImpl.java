/*
 * Holds the current standard and bulk HTTP clients and swaps in rebuilt ones when trust roots or
 * the client certificate change. Both update methods store the new value and then call
 * reloadClients. That method builds the replacement clients first, and only then stops the old
 * ones on the executor and starts the new ones. Every public method is synchronized on the
 * provider, so a getter never sees a half-finished swap. A null bulk client at construction means
 * no bulk client is ever built.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentSecurityError;
import com.albenex.pss.discovery.external_agent.security.X509TrustAnchorAdto;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.SslContextUtils;

import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;
import pss.org.eclipse.jetty.util.component.LifeCycle;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Provider of the standard and bulk external agent HTTP clients, rebuilding them when new trust
 * roots or a new client certificate are supplied.
 */
public class HttpClientWithDynamicTrustAnchorsProviderImpl implements HttpClientWithDynamicTrustAnchorsProvider {
	
	/**
	 * Outcome of a server verification, delivered to serverVerifyResultHandler, which both client
	 * builders that use trust roots hand to their SSL context.
	 */
	public record ServerVerifyResult(boolean success, ExternalAgentSecurityError error) {}
	
	private final DigestAuthentication clientDigestAuth;
	private final ScheduledExecutorService executor;
	private final Consumer<ServerVerifyResult> serverVerifyResultHandler;
	private HttpClient client;	
	private HttpClient bulkClient;
	/**
	 * Null until updateTrustRoots is called; null and empty both count as no roots.
	 */
	private List<X509TrustAnchorAdto> trustRoots;
	/**
	 * Supplies the client identity on every rebuild, in both branches of reloadClients.
	 */
	private KeyStore clientCertificate;
	
	public HttpClientWithDynamicTrustAnchorsProviderImpl(HttpClient client,
			HttpClient bulkClient,
			DigestAuthentication clientDigestAuth,
			ScheduledExecutorService executor,
			KeyStore clientCertificate,
			Consumer<ServerVerifyResult> serverVerifyResultHandler) {
		super();
		this.client = client;
		this.bulkClient = bulkClient;
		this.clientDigestAuth = clientDigestAuth;
		this.executor = executor;
		this.clientCertificate = clientCertificate;
		this.serverVerifyResultHandler = serverVerifyResultHandler;
	}

	@Override
	public synchronized HttpClient getClient() {
		return client;
	}

	@Override
	public synchronized HttpClient getBulkClient() {
		return bulkClient;
	}

	@Override
	public synchronized void updateTrustRoots(List<X509TrustAnchorAdto> trustRoots) throws Exception {
		this.trustRoots = trustRoots;
		// Passing false means an empty list leaves the current clients in place, with their
		// previous trust.
		reloadClients(false);
	}

	@Override
	public synchronized void updateClientCertificate(KeyStore clientCertificate) throws Exception {
		this.clientCertificate = clientCertificate;
		reloadClients(false);
	}

	/**
	 * Without force and with no trust roots nothing changes. With force and no roots, both clients
	 * are rebuilt from the client certificate alone. With roots, cookies carry over unless forced.
	 * The replaced clients stop on the executor: stopping aborts their requests, whose listeners
	 * take the agent client's lock that callers of this method may hold.
	 */
	@Override
	public synchronized void reloadClients(boolean force) throws Exception {
    	if ((!force) && ((trustRoots == null) || (trustRoots.isEmpty()))) 
    		return;
    	
    	if ((trustRoots == null || trustRoots.isEmpty())) {
    		// As below, each new client is built before the old one stops.
    		HttpClient newClient = HttpUtil.createHttpClient(executor, clientDigestAuth, SslContextUtils.getClientSslContextFactory(clientCertificate));
    		stopLater(client);
    		client = newClient;
    		client.start();
    		if (bulkClient != null) {
	    		HttpClient newBulkClient = HttpUtil.createContextHttpClient(executor, clientCertificate);
	    		// The bulk client is routed through the local dev agent proxy port, as in the
	    		// trust-root branch.
	    		HttpUtil.setProxy(newBulkClient, "127.0.0.1", IntelligentChargerBaseImpl.DEVAGENT_HTTP_PROXY_PORT);
	        	stopLater(bulkClient);
	    		bulkClient = newBulkClient;
	    		bulkClient.start();
    		}
    	} else {
	        // When not forced, the new clients take the old clients' cookie store objects
	        // themselves, not copies. If either build throws, nothing has been stopped or swapped
	        // yet.
	        HttpClient newClient = createHttpClientWithTrustRoots(clientCertificate, trustRoots, (!force));
	        HttpClient newBulkClient = createBulkHttpClientWithTrustRoots(clientCertificate, trustRoots, (!force));
	        stopLater(client);
    		client = newClient;
	        client.start();
	        // createBulkHttpClientWithTrustRoots returns null only when bulkClient is null, so
	        // this test amounts to having a bulk client.
	        if ((newBulkClient != null) && (bulkClient != null)) {
		        stopLater(bulkClient);
	    		bulkClient = newBulkClient;
		        bulkClient.start();
	        }
    	}
    }

	private void stopLater(HttpClient old) {
		// The old client is captured here, so the field can be reassigned at once while the stop
		// runs later.
		executor.execute(() -> LifeCycle.stop(old));
	}
	
	private HttpClient createHttpClientWithTrustRoots(KeyStore clientCertificate, List<X509TrustAnchorAdto> trustRootsAdto, boolean copyCookies) throws Exception {
        SslContextFactory.Client sslContextFactory = SslContextUtils.createClientSslContextFromAdto(clientCertificate, trustRootsAdto, true, serverVerifyResultHandler);
        HttpClient newClient = HttpUtil.createHttpClient(executor, clientDigestAuth, sslContextFactory);
        if (copyCookies)
        	newClient.setCookieStore(client.getCookieStore());
        return newClient;
    }
	
	private HttpClient createBulkHttpClientWithTrustRoots(KeyStore clientCertificate, List<X509TrustAnchorAdto> trustRootsAdto, boolean copyCookies) throws Exception {
		if (bulkClient != null) {
	        SslContextFactory.Client sslContextFactory = SslContextUtils.createClientSslContextFromAdto(clientCertificate, trustRootsAdto, true, serverVerifyResultHandler);
	        // The bulk client is built with no digest authentication and then routed through the
	        // local proxy port.
	        HttpClient newBulkClient = HttpUtil.createHttpClient(executor, null, sslContextFactory);
	        HttpUtil.setProxy(newBulkClient, "127.0.0.1", IntelligentChargerBaseImpl.DEVAGENT_HTTP_PROXY_PORT);
	        if (copyCookies)
	        	newBulkClient.setCookieStore(bulkClient.getCookieStore());
	        return newBulkClient;
		}
		return null;
	}
}
