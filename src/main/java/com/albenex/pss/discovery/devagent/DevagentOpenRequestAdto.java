package com.albenex.pss.discovery.devagent;

/**
 * Body of POST /devagent/open: the docked device that wants its dev agent connected.
 */
public class DevagentOpenRequestAdto {

    public String did;

}
