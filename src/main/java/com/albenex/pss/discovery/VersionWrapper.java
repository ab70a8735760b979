package com.albenex.pss.discovery;

/**
 * Instance access to Version, so users can be given another one.
 */
public class VersionWrapper {

    public String getImgUuid() {
        return Version.getImgUuid();
    }

}
