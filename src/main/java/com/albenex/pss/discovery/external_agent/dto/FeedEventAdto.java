package com.albenex.pss.discovery.external_agent.dto;

import java.util.List;

/**
 * The commands one feed event carries for one subscription.
 */
public class FeedEventAdto {

    public List<ExternalAgentCommandAdto> agentCommands;

    /**
     * Lists each command as id:type, for the log.
     */
    @Override
    public String toString() {
        return agentCommands == null ? "[]" : agentCommands.stream().map(c -> c.id + ":" + c.type).toList().toString();
    }

}
