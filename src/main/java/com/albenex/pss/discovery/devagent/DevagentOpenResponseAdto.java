package com.albenex.pss.discovery.devagent;

import com.albenex.pss.discovery.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.discovery.external_agent.security.ConnectionInfo;

/**
 * Answer to POST /devagent/open: where the device's dev agent connects (the dock's proxy on the
 * device's interface) and the management server it reaches through it.
 */
public class DevagentOpenResponseAdto {

    public String connectHost;

    public int connectPort;

    public String serverHost;

    public int serverPort;

    public boolean ssl;

    public String apiKey;

    public String apiSecret;

    public DockControllerLocationAdto dockController;

    public boolean permissiveProxy;

    public ConnectionInfo connectionInfo;

}
