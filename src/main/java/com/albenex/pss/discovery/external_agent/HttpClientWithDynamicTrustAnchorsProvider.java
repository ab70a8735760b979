package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.external_agent.security.X509TrustAnchorAdto;

import java.security.KeyStore;
import java.util.List;

import pss.org.eclipse.jetty.client.HttpClient;

/**
 * Interface for handling external agent HTTP clients with servers that might not be verified 
 * yet but could be in the future. Provides implementations with access to standard client and bulk
 * upload client typically used, while handling the complexity of reloading the clients when new trust
 * roots or a new client certificate are provided.
 */
public interface HttpClientWithDynamicTrustAnchorsProvider {
	
	/**
	 * Get the standard client for this provider.
	 */
	public HttpClient getClient();
	
	/**
	 * Get the bulk data client for this provider.
	 */
	public HttpClient getBulkClient();

	/**
	 * Update the provided trust roots and reload the couple of standard and bulk clients
	 * using these trust roots.
	 */
	public void updateTrustRoots(List<X509TrustAnchorAdto> trustRoots) throws Exception;

	/**
	 * Update the client identity certificate and reload the couple of standard and bulk clients
	 * using this.
	 */
	public void updateClientCertificate(KeyStore clientCertificate) throws Exception;

	/**
	 * Reload the clients using the current trust roots and identity certificates; without force,
	 * nothing is reloaded while there are no trust roots.
	 */
	public void reloadClients(boolean force) throws Exception;
}
