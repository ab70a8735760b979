package com.albenex.pss.discovery.bas.sync;

import java.io.Reader;

/**
 * The configuration class of the RTA jar, fed with the synced profile and told when the users
 * change.
 */
public interface Configuration {
    /**
     * Reads the profile (JSON) from the reader.
     */
    void setDeviceInfo(Reader reader);

    /**
     * Takes the profile already read by another configuration of the same jar.
     */
    void setDeviceInfo(Configuration other);

    /**
     * The user list and its RFID index have been replaced.
     */
    void usersUpdated();
}
