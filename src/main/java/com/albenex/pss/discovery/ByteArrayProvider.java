package com.albenex.pss.discovery;

/**
 * Supplies bytes once they are available.
 */
public interface ByteArrayProvider {

    boolean bytesAvailable();

    byte[] getBytes();

}
