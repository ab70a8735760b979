/*
 * Hardware identity of a dock or device; upload speed may be absent.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class PssHardwareAdto {

    public String did;

    public String serial;

    public String macAddress;

    public String hardwareRevision;

    public Long maxUploadSpeed_bps;

}
