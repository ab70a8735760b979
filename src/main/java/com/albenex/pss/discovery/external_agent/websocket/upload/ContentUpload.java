package com.albenex.pss.discovery.external_agent.websocket.upload;

import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;

import java.nio.ByteBuffer;

import pss.org.eclipse.jetty.util.Callback;

/**
 * Streams a device's file into an HTTP request as the device sends it. The content ends once the
 * declared size has arrived; cancelling it also runs the action given to onCancel.
 */
public class ContentUpload extends CancellableContentProvider implements Upload {

    private final long total;
    private long progress;
    private Runnable onCancel;

    public ContentUpload(long size) {
        total = size;
        if (isComplete()) {
            close();
        }
    }

    /**
     * cb is told once the request has sent the bytes, or that they failed.
     */
    @Override
    public void offer(ByteBuffer bytes, UploadCallback cb) {
        progress += bytes.remaining();
        offer(bytes, Callback.from(cb::succeeded, cb::failed));
        if (isComplete()) {
            close();
        }
    }

    @Override
    public boolean isComplete() {
        return progress >= total;
    }

    @Override
    public void onCancel(Runnable runnable) {
        onCancel = runnable;
    }

    @Override
    public void cancel() {
        super.cancel();
        onCancel.run();
    }
}
