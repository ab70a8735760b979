// Small stand-in for the maker's agent comms library (no registry serves it): the Jetty HTTP
// client that the comms server and the dock's bulk transfers share.
package com.albenex.devAgentComms.impl.http;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.HttpClientTransport;

public class ContextHttpClient extends HttpClient {

    public ContextHttpClient(HttpClientTransport transport) {
        super(transport);
    }
}
