/*
 * Reports a command outcome by id with a success flag and optional error; the three-argument
 * constructor leaves testConnectionResult null.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class ExternalAgentCommandResponseAdto {

    // to allow construction via GSON
    protected ExternalAgentCommandResponseAdto() {

    }

    public ExternalAgentCommandResponseAdto(int id, boolean success, ErrorAdto error) {
        this.id = id;
        this.success = success;
        this.error = error;
    }

    public int id;

    public boolean success;

    public ErrorAdto error;

    public TestConnectionResponseAdto testConnectionResult;

}
