package com.albenex.pss.discovery.bas;

/**
 * The items BAS syncs from the server, with the file name each is stored and downloaded under.
 * Encrypted items are written with the dock's key as they download. The jar stays plain so it can
 * be loaded; the user list downloads plain and is then stored through the file store driver.
 */
public enum DataType {
    Jar("agent.jar", false),
    Profile("profile.json", true),
    User("users.json", false);

    public final String filename;
    public final boolean encrypted;

    DataType(String filename, boolean encrypted) {
        this.filename = filename;
        this.encrypted = encrypted;
    }

    /**
     * The size of the content of a downloaded file of this type, from its size on disk: encrypted
     * files start with a 16-byte IV.
     */
    public long adjustedSize(long fileSize) {
        return encrypted ? fileSize - 16 : fileSize;
    }
}
