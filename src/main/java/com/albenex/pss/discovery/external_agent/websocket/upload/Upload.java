package com.albenex.pss.discovery.external_agent.websocket.upload;

import java.nio.ByteBuffer;

/**
 * Receives the binary frames of one transfer from a device.
 */
public interface Upload {

    /**
     * Takes the bytes and reports to cb once they are consumed or have failed.
     */
    void offer(ByteBuffer bytes, UploadCallback cb);

    boolean isComplete();

    void close();

    /**
     * Runs the given action if the transfer is cancelled.
     */
    void onCancel(Runnable runnable);

}
