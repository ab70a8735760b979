/*
 * Runs the connection-information update for one command and reports its outcome under the command
 * id.
 */
package com.albenex.pss.discovery.external_agent.command;

import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;

/**
 * Handles connection information updates.
 */
public class ConnectionInfoUpdateHandler {
    private final ExternalAgentLogicImpl logic;
    private final int id;

    public ConnectionInfoUpdateHandler(ExternalAgentLogicImpl logic, int id) {
        this.logic = logic;
        this.id = id;
    }

    public void execute() {
        boolean success = false;
        try {
            logic.updateConnectionInfo();
            success = true;
        } finally {
            // In finally, so completion is reported even if the update throws; success then stays
            // false and the exception still propagates.
            logic.commandComplete(id, success);
        }
    }
}
