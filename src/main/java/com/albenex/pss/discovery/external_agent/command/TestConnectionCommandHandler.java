/*
 * Tests whether the external agent can be reached for one command. It builds the agent's
 * health-check URL from the configured scheme, host and port, creates a separate HTTP client, and
 * sends one GET. The reply is judged by its status code and reported through commandComplete with
 * a TestConnectionResponseAdto, and the client is stopped once the result is reported. Failures
 * before a request is made report the command itself as failed. A failed request still completes
 * the command and carries the problem in an ErrorAdto.
 */
package com.albenex.pss.discovery.external_agent.command;

import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.dto.ErrorAdto;
import com.albenex.pss.discovery.external_agent.dto.TestConnectionResponseAdto;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.SslContextUtils;
import com.albenex.pss.discovery.util.UriUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.net.URISyntaxException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.api.Request;
import pss.org.eclipse.jetty.client.api.Response;
import pss.org.eclipse.jetty.http.HttpMethod;

/**
 * Handles test connection functionality.
 */
public class TestConnectionCommandHandler {
    private static final Log LOG = Log.makeLog();
    private static final String EXTERNAL_AGENT_HEALTH_CHECK_PATH = "/api/external/healthCheck";
    
    private final ExternalAgentLogicImpl logic;
    private final ScheduledExecutorService executor;
    private final int id;
    /**
     * May be null; execute checks it and its agent configuration before anything else.
     */
    private final DockControllerConfiguration dcConfig;

    public TestConnectionCommandHandler(ExternalAgentLogicImpl logic, ScheduledExecutorService executor, int id, DockControllerConfiguration dcConfig) {
        this.logic = logic;
        this.executor = executor;
        this.id = id;
        this.dcConfig = dcConfig;
    }

    public void execute() {
        if (dcConfig == null || dcConfig.getAgentConfiguration() == null) {
            LOG.error("No agent configuration provided for test connection");
            logic.commandComplete(id, false, null, new TestConnectionResponseAdto(false));
            return;
        }

        String targetUrl = buildTestConnectionUrl(dcConfig.getAgentConfiguration());
        if (targetUrl == null) {
            // The cause was already logged by buildTestConnectionUrl.
            logic.commandComplete(id, false, null, new TestConnectionResponseAdto(false));
            return;
        }

        HttpClient testClient = createTestHttpClient();
        if (testClient == null) {
            LOG.error("Failed to create test HTTP client");
            logic.commandComplete(id, false, null, new TestConnectionResponseAdto(false));
            return;
        }

        // Returns right away; the result is reported later from the response listener, or from the
        // catch block if sending fails.
        performHealthCheckRequest(testClient, targetUrl);
    }

    /**
     * Joins the configured scheme, host and port with the fixed health-check path; a malformed
     * combination is logged and turned into null.
     */
    private String buildTestConnectionUrl(AgentConfiguration agentConfiguration) {
        try {
            return UriUtil.createUri()
                    .scheme(agentConfiguration.getApiUrlScheme())
                    .host(agentConfiguration.getApiHost())
                    .port(agentConfiguration.getApiPortOrMinusOne())
                    .path(EXTERNAL_AGENT_HEALTH_CHECK_PATH)
                    .build()
                    .toString();
        } catch (URISyntaxException e) {
            LOG.error(e, "Invalid agent API host/port for test connection - host: %s, port: %d", 
                    agentConfiguration.getApiHost(), agentConfiguration.getApiPortOrMinusOne());
            return null;
        }
    }

    /**
     * Any exception while building the client or its SSL context factory is logged and mapped to
     * null, so execute reports failure instead of throwing.
     */
    private HttpClient createTestHttpClient() {
        try {
            return HttpUtil.createHttpClient(executor, null, SslContextUtils.getClientSslContextFactory(null));
        } catch (Exception e) {
            LOG.error(e, "Failed to create test HTTP client");
            return null;
        }
    }
    
    /**
     * Stop errors become warnings, so cleanup never throws out of a listener or the catch block; a
     * client that is not started is left alone.
     */
    private void stopTestClientSafely(HttpClient client) {
        try {
            if (client != null && client.isStarted()) {
                client.stop();
            }
        } catch (Exception e) {
            LOG.warn(e, "Error stopping test HTTP client");
        }
    }

    private void performHealthCheckRequest(HttpClient testClient, String targetUrl) {
        try {
            // The client must be started before sending; a start failure goes to the catch block
            // below.
            testClient.start();
            
            // The 10-second timeout bounds the whole exchange; when it expires, the listener's
            // onFailure runs.
            Request request = testClient.newRequest(targetUrl)
                    .method(HttpMethod.GET)
                    .timeout(10, TimeUnit.SECONDS);
            
            // Non-blocking send: one of the two callbacks runs later, after this method has
            // returned.
            request.send(new Response.Listener.Adapter() {
                @Override
                public void onSuccess(Response response) {
                    int status = response.getStatus();
                    // Only 2xx counts as a pass: for example 204 passes, while 301 or 503 fails
                    // with the status in the error text.
                    boolean testSuccess = status >= 200 && status < 300;
                    
                    TestConnectionResponseAdto testResult = new TestConnectionResponseAdto(testSuccess);
                    ErrorAdto error = null;
                    
                    if (!testSuccess) {
                        error = new ErrorAdto(ErrorAdto.Code.TEST_CONNECTION_FAILED, 
                                "testConnectionFailed", 
                                "Health check returned status: " + status);
                    }
                    
                    // The second argument is true because the test ran; the pass or fail result
                    // travels in testResult and error.
                    logic.commandComplete(id, true, error, testResult);
                    stopTestClientSafely(testClient);
                }

                @Override
                public void onFailure(Response response, Throwable failure) {
                    LOG.error(failure, "Health check failed - URL: %s", targetUrl);
                    
                    // failure.getMessage() may be null, which leaves the error without detail
                    // text.
                    ErrorAdto error = new ErrorAdto(ErrorAdto.Code.TEST_CONNECTION_FAILED, 
                            "testConnectionFailed", 
                            failure.getMessage());
                    
                    TestConnectionResponseAdto testResult = new TestConnectionResponseAdto(false);
                    logic.commandComplete(id, true, error, testResult);
                    stopTestClientSafely(testClient);
                }
            });
        } catch (Exception e) {
            // Reached when start, request building or send throws synchronously; stopping below
            // also releases a client that did start.
            LOG.error(e, "Failed to execute connectivity test to %s", targetUrl);
            
            ErrorAdto error = new ErrorAdto(ErrorAdto.Code.TEST_CONNECTION_FAILED, 
                    "testConnectionFailed", 
                    e.getMessage());
            
            TestConnectionResponseAdto testResult = new TestConnectionResponseAdto(false);
            logic.commandComplete(id, true, error, testResult);
            stopTestClientSafely(testClient);
        }
    }
}
