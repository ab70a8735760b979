package com.albenex.pss.discovery.external_agent.dto;

import java.time.Instant;

/**
 * A file found on a device.
 */
public class ExternalAgentFileAdto {

    public String name;

    public long size;

    public Instant modified;

}
