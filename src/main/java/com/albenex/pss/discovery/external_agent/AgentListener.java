package com.albenex.pss.discovery.external_agent;

/**
 * Told of the agent session's state changes.
 */
public interface AgentListener {

    void agentConnected();

    void agentConnectionFailed();

    void agentDisconnected();

}
