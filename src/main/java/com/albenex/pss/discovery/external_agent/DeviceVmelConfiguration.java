/*
 * Plain mutable holder for a URL type, primary and secondary server URLs, a port, and tenant, room
 * and station values. It has a no-argument constructor, a field-by-field copy constructor and one
 * constructor that takes every value. Nothing is validated or defaulted, so any field may be null,
 * and the accessors use camelCase names over the snake_case fields.
 */
package com.albenex.pss.discovery.external_agent;

public class DeviceVmelConfiguration {
    private String server_url_type;
    private String server_primary_url;
    private String server_secondary_url;
    /**
     * Because this is an Integer and not an int, null means the port was never set.
     */
    private Integer server_port;
    private String tenant_id;
    private String room_description;
    private String station_id;

    public DeviceVmelConfiguration() {
    }

    /**
     * The copy is independent of the source, since String and Integer are immutable. Passing null
     * for the source throws NullPointerException.
     */
    public DeviceVmelConfiguration(DeviceVmelConfiguration other) {
        this.server_url_type = other.server_url_type;
        this.server_primary_url = other.server_primary_url;
        this.server_secondary_url = other.server_secondary_url;
        this.server_port = other.server_port;
        this.tenant_id = other.tenant_id;
        this.room_description = other.room_description;
        this.station_id = other.station_id;
    }

    /**
     * Six of the seven parameters are Strings, in the same order as the fields, so swapping the
     * primary and secondary URL arguments, for example, would not be caught at compile time.
     */
    public DeviceVmelConfiguration(String server_url_type, String server_primary_url, String server_secondary_url, Integer server_port, String tenant_id, String room_description, String station_id) {
        this.server_url_type = server_url_type;
        this.server_primary_url = server_primary_url;
        this.server_secondary_url = server_secondary_url;
        this.server_port = server_port;
        this.tenant_id = tenant_id;
        this.room_description = room_description;
        this.station_id = station_id;
    }

    public String getServerUrlType() {
        return server_url_type;
    }

    /**
     * Like every setter here, this stores the value as given, including null, with no checks.
     */
    public void setServerUrlType(String server_url_type) {
        this.server_url_type = server_url_type;
    }

    public String getServerPrimaryUrl() {
        return server_primary_url;
    }

    public void setServerPrimaryUrl(String server_primary_url) {
        this.server_primary_url = server_primary_url;
    }

    public String getServerSecondaryUrl() {
        return server_secondary_url;
    }

    public void setServerSecondaryUrl(String server_secondary_url) {
        this.server_secondary_url = server_secondary_url;
    }

    public Integer getServerPort() {
        return server_port;
    }

    public void setServerPort(Integer server_port) {
        this.server_port = server_port;
    }

    public String getTenantId() {
        return tenant_id;
    }

    public void setTenantId(String tenant_id) {
        this.tenant_id = tenant_id;
    }

    public String getRoomDescription() {
        return room_description;
    }

    public void setRoomDescription(String room_description) {
        this.room_description = room_description;
    }

    public String getStationId() {
        return station_id;
    }

    public void setStationId(String station_id) {
        this.station_id = station_id;
    }
}
