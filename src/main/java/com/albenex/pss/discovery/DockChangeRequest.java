package com.albenex.pss.discovery;

/**
 * A change asked of one dock by serial: action "factory-reset", or "upgrade" with the image to
 * fetch.
 */
public class DockChangeRequest {

    public static class Upgrade {

        public String version;

        public String URL;

    }

    public String serial;

    public String action;

    public Upgrade upgrade;

}
