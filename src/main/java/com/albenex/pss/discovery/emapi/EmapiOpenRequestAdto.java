package com.albenex.pss.discovery.emapi;

/**
 * Body of POST /emapi/open: the docked device that asks for its VMEL server settings.
 */
public class EmapiOpenRequestAdto {

    public String did;

}
