package com.albenex.pss.discovery.emapi;

/**
 * Answer to POST /emapi/open: the dock's proxy on the device's interface and the device VMEL
 * settings. The snake_case names are the wire names.
 */
public class EmapiOpenResponseAdto {

    public String connectHost;

    public int connectPort;

    public String server_url_type;

    public String server_primary_url;

    public String server_secondary_url;

    public Integer server_port;

    public String tenant_id;

    public String room_description;

    public String station_id;

}
