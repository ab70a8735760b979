/*
 * Polls a remote /health endpoint on a schedule and mirrors the result on the connected LED. The
 * constructor builds one health URI. startHealthCheck schedules a task that calls getHealthStatus,
 * which turns every exception into a failure string. Only when that string differs from the
 * previous one does the task log it and switch the LED. Every run also kicks the watchdog, so a
 * stalled scheduler becomes visible to it.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.dock.platform.discovery.leds.LedController;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.api.ContentResponse;

public class ExternalAgentVmelPollingClient {
    private final URI healthUri;
    private static final String CUSTOM_HEADER_NAME = "Custom-Header";
    private static final String CUSTOM_HEADER_VALUE = "value";
    private final ScheduledExecutorService scheduler;
    private final Watchdog watchdog;
    private static final Log LOG = Log.makeLog();
    private final Gson gson = new Gson();
    private final HttpClient httpClient; // Reusable HttpClient
    private LedController ledController;
    /**
     * Last status seen, compared case-insensitively; it is null until the first run, so the first
     * result always updates the LED.
     */
    private String previousHealthStatus = null;

    public ExternalAgentVmelPollingClient(String urlRaw, Integer port, Boolean isSecure, Watchdog watchdog, ScheduledExecutorService scheduler,HttpClient httpClient, LedController ledController) throws Exception {
        this.ledController = ledController;
        String url;
        // isSecure is unboxed here, so a null value throws NullPointerException.
        if (isSecure) {
            url = "https://" + urlRaw;
        } else {
            url = "http://" + urlRaw;
        }
        this.healthUri = URI.create(url + ":" + port + "/health");
        this.watchdog = watchdog;
        this.scheduler = scheduler;
        this.httpClient = httpClient;
    }

    public void startHealthCheck(long initialDelay, long period, TimeUnit unit) {
        Runnable healthCheckTask = () -> {
            try {
                String healthStatus = getHealthStatus();
                // Only a change drives the LED: anything but Healthy, such as TIMEOUT or HTTP_503,
                // turns it off.
                if (healthStatus == null || !healthStatus.equalsIgnoreCase(previousHealthStatus)) {
                    LOG.info("Health Status changed to: " + healthStatus);
                    
                    previousHealthStatus = healthStatus;
                    if("Healthy".equalsIgnoreCase(healthStatus))
                    {
                    	ledController.setConnected(true);
                    }
                    else
                    {
                    	ledController.setConnected(false);
                    }
                    
                }
            } catch (Exception e) {
                // Catching here keeps the fixed-rate schedule running, because a scheduled task
                // that throws is not run again.
                LOG.log(Level.SEVERE, "Error during health check: " + e.getMessage(), e);
            } finally {
                // The watchdog is kicked after every run, whether it failed or not.
                if (watchdog != null) {
                    watchdog.kick("VmelHealthCheck");
                }
            }
        };
        // Fixed-rate runs never overlap, so previousHealthStatus is touched by only one run at a
        // time.
        scheduler.scheduleAtFixedRate(healthCheckTask, initialDelay, period, unit);
    }

    private String getHealthStatus() {
        try {
            // Each request waits at most 3 seconds.
            ContentResponse response = httpClient.newRequest(healthUri)
                    .header(CUSTOM_HEADER_NAME, CUSTOM_HEADER_VALUE)
                    .header("Accept", "application/json")
                    .timeout(3000, TimeUnit.MILLISECONDS)
                    .send();

            int responseCode = response.getStatus();
            if (responseCode == 200) {
                String responseBody = response.getContentAsString();
                JsonObject jsonResponse = gson.fromJson(responseBody, JsonObject.class);
                String status = jsonResponse.get("status").getAsString();
                // Any other status value collapses to Unhealthy, so a 200 reply yields only one of
                // two values.
                return "Healthy".equalsIgnoreCase(status) ? "Healthy" : "Unhealthy";
            } else {
                LOG.log(Level.SEVERE, "Health check failed with HTTP status code: " + responseCode);
                // Non-200 codes come back as HTTP_ plus the code, for example HTTP_503.
                return "HTTP_" + responseCode;
            }
        } catch (Exception e) {
            // Only the direct cause is examined; a reply without a status field fails with a
            // NullPointerException whose cause is null, which gives GENERAL_FAILURE.
            Throwable root = e.getCause();
            if (root instanceof UnknownHostException) {
                return "DNS_FAILURE";
            } else if (root instanceof SocketTimeoutException) {
                return "TIMEOUT";
            } else {
                return "GENERAL_FAILURE";
            }
        } 
    }
}
