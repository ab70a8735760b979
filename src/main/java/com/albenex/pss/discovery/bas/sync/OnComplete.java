package com.albenex.pss.discovery.bas.sync;

/**
 * Called once a hash check has finished, telling whether the server's hashes were read.
 */
public interface OnComplete {
    void complete(boolean success);
}
