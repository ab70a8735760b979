package com.albenex.pss.discovery.external_agent.dto;

/**
 * The server's answer to a field trip request for a device.
 */
public class CreateFieldTripAdto {

    public String id;

    public String did;

}
