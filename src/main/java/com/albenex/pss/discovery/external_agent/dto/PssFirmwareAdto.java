/*
 * Firmware details that a dock controller agent sends when registering.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.util.List;

public class PssFirmwareAdto {

    public String svnUrlTail;

    public String imgUuid;

    public List<String> upgradeExtraHwRevs;

}
