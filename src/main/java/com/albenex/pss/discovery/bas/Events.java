/*
 * Holds the RTA events logged for one agent. The events list starts empty, and size() counts its
 * entries.
 */
package com.albenex.pss.discovery.bas;

import java.util.ArrayList;
import java.util.List;

/**
 * RTA event log, posted to the server once it can be reached again.
 */
public class Events {
    public String agentId;
    public List<Event> events = new ArrayList<>();

    /**
     * Each entry keeps its timestamp, type and detail exactly as given, without any checks.
     */
    public static class Event {
        public long timestamp;
        public String type;
        public String detail;

        public Event(long timestamp, String type, String detail) {
            this.timestamp = timestamp;
            this.type = type;
            this.detail = detail;
        }
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public int size() {
        return events.size();
    }
}
