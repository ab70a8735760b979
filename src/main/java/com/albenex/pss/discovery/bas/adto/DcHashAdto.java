package com.albenex.pss.discovery.bas.adto;

/**
 * One BAS item as the server describes it: lowercase hex SHA-256 of its plain content and its size
 * in bytes. A size of 0 means the item is not available yet.
 */
public class DcHashAdto {
    public String hash;
    public long size;
}
